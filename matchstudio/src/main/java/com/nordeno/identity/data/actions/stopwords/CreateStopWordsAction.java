/*
 * Adds a stop word by POSTing the given string as the request body to the /rni_plugin/_stopwords
 * endpoint of an Elasticsearch or OpenSearch server, selected by server type. The action carries
 * only the HTTP status. A null response from the client is turned into 500, so callers get a code
 * to check even then.
 */
package com.nordeno.identity.data.actions.stopwords;

import com.nordeno.identity.common.enums.ServerTypeEnum;
import com.nordeno.identity.common.model.Server;
import com.nordeno.identity.data.actions.DataClientService;

import java.io.IOException;

import lombok.Data;

import org.elasticsearch.client.Response;

@Data
public class CreateStopWordsAction {

    private int statusCode;

    public CreateStopWordsAction(int statusCode) {
        this.statusCode = statusCode;
    }

    public static CreateStopWordsAction submit(DataClientService dcs, Server server, String stopWord) throws IOException {

        boolean isES = server.getServerType() == ServerTypeEnum.ELASTICSEARCH;

        if (isES) {
            // stopWord is sent unchanged, so the caller supplies the whole body in the form the
            // endpoint expects.
            Response response = dcs.getESRestClient(server).performLowLevelRequest("POST", "/rni_plugin/_stopwords", stopWord);

            if (response != null) {
                int status = response.getStatusLine().getStatusCode();
                return new CreateStopWordsAction(status);
            }
            return new CreateStopWordsAction(500);
        } else {
            org.opensearch.client.Response response = dcs.getOSRestClient(server).performLowLevelRequest("POST", "/rni_plugin/_stopwords", stopWord);

            if (response != null) {
                int status = response.getStatusLine().getStatusCode();
                return new CreateStopWordsAction(status);
            }
            return new CreateStopWordsAction(500);
        }
    }
}
