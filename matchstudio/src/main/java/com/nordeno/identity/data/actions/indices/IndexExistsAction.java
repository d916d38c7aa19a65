package com.nordeno.identity.data.actions.indices;

import com.nordeno.identity.common.enums.ServerTypeEnum;
import com.nordeno.identity.common.model.Server;
import com.nordeno.identity.data.actions.DataClientService;

import java.io.IOException;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.elasticsearch.client.Response;
import org.springframework.http.HttpStatus;

/**
 * Action of checking if an index exists.
 */
@AllArgsConstructor
@Data
public class IndexExistsAction {
    private boolean exists;

    /**
     * Submits the action to the given server and index name, and instantiates and returns
     * the class to return whether or not the specified index exists.
     * @param dataClientService an instance of the DataClientService class
     * @param server the server on which to perform the action
     * @param indexName the name of the index for which to check if it exists
     * @return an instance of this class
     * @throws IOException if the action could not be performed
     */
    public static IndexExistsAction submit(DataClientService dataClientService, Server server, String indexName) throws IOException {
        // HEAD on the bare index path only asks whether the index exists. No body is read.
        String endpoint = "/" + indexName;

        // Any server type other than ELASTICSEARCH uses the OpenSearch client, with the same
        // existence rule.
        if (server.getServerType() == ServerTypeEnum.ELASTICSEARCH) {
            Response response = dataClientService.getESRestClient(server)
                    .performLowLevelRequest("HEAD", endpoint);
            int status = response.getStatusLine().getStatusCode();
            // Both 200 and 204 count as existing. Any other status that reaches this line yields
            // false.
            return new IndexExistsAction(status == HttpStatus.OK.value() || status == HttpStatus.NO_CONTENT.value());
        } else {
            org.opensearch.client.Response response = dataClientService.getOSRestClient(server)
                    .performLowLevelRequest("HEAD", endpoint);
            int status = response.getStatusLine().getStatusCode();
            return new IndexExistsAction(status == HttpStatus.OK.value() || status == HttpStatus.NO_CONTENT.value());
        }
    }
}
