package com.nordeno.identity.data.actions.indices;

import com.nordeno.identity.common.enums.ServerTypeEnum;
import com.nordeno.identity.common.model.Server;
import com.nordeno.identity.data.actions.DataClientService;

import java.io.IOException;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.elasticsearch.client.Response;

/**
 * Action of refreshing an index.
 */
@AllArgsConstructor
@Data
public class RefreshIndexAction {
    private int statusCode;

    /**
     * Submits the action to the given server with the specified index, and instantiates and
     * returns the class.
     * @param dataClientService an instance of the DataClientService class
     * @param server the server on which to perform the action
     * @param indexName the name of the index for which to perform the refresh
     * @return an instance of this class
     * @throws IOException if the action could not be performed
     */
    public static RefreshIndexAction submit(DataClientService dataClientService, Server server, String indexName) throws IOException {
        // _refresh makes documents indexed so far visible to search, for example before a count or
        // query reads them.
        String endpoint = "/" + indexName + "/_refresh";
        // Any server type other than ELASTICSEARCH uses the OpenSearch client.
        if (server.getServerType() == ServerTypeEnum.ELASTICSEARCH) {
            Response response = dataClientService.getESRestClient(server)
                    .performLowLevelRequest("POST", endpoint);
            // The raw HTTP status is stored without interpretation, so callers decide what counts
            // as success.
            return new RefreshIndexAction(response.getStatusLine().getStatusCode());
        } else {
            org.opensearch.client.Response response = dataClientService.getOSRestClient(server)
                    .performLowLevelRequest("POST", endpoint);
            return new RefreshIndexAction(response.getStatusLine().getStatusCode());
        }
    }
}
