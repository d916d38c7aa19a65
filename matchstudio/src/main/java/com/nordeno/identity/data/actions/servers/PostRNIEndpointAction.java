/*
 * Sends a POST with no body to a caller-given endpoint on an Elasticsearch or OpenSearch server,
 * picked by server type, and keeps only the HTTP status code of the reply. The response body is
 * never read, so callers learn success or failure only from statusCode.
 */
package com.nordeno.identity.data.actions.servers;

import com.nordeno.identity.common.enums.ServerTypeEnum;
import com.nordeno.identity.common.model.Server;
import com.nordeno.identity.data.actions.DataClientService;

import java.io.IOException;

import lombok.Data;

import org.elasticsearch.client.Response;

@Data
public class PostRNIEndpointAction {

    private int statusCode;

    public PostRNIEndpointAction(int statusCode) {
        this.statusCode = statusCode;
    }

    public static PostRNIEndpointAction submit(DataClientService dcs, Server server, String endpoint) throws IOException {
        // Every type other than ELASTICSEARCH goes to the OpenSearch client.
        boolean isES = server.getServerType() == ServerTypeEnum.ELASTICSEARCH;

        if (isES) {
            Response response = dcs.getESRestClient(server).performLowLevelRequest("POST", endpoint);
            return new PostRNIEndpointAction(response.getStatusLine().getStatusCode());
        } else {
            org.opensearch.client.Response response = dcs.getOSRestClient(server).performLowLevelRequest("POST", endpoint);
            return new PostRNIEndpointAction(response.getStatusLine().getStatusCode());
        }
    }
}
