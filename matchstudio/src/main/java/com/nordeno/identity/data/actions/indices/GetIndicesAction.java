package com.nordeno.identity.data.actions.indices;

import com.nordeno.identity.common.enums.ServerTypeEnum;
import com.nordeno.identity.common.model.Server;
import com.nordeno.identity.data.actions.DataClientService;

import java.io.IOException;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.apache.http.HttpEntity;
import org.elasticsearch.client.Response;
import org.json.JSONObject;

/**
 * Action of getting the names of all the indices in a server.
 */
@AllArgsConstructor
@Data
public class GetIndicesAction {
    private String[] indices;

    /**
     * Submits the action to the given server, and instantiates and returns the class.
     * @param dataClientService an instance of the DataClientService class
     * @param server the server on which to perform the action
     * @return an instance of this class
     * @throws IOException if the action could not be performed
     */
    public static GetIndicesAction submit(DataClientService dataClientService, Server server) throws IOException {
        String endpoint = "/*?master_timeout=30s";

        // Any server type other than ELASTICSEARCH uses the OpenSearch client. Both branches share
        // parseResponse.
        if (server.getServerType() == ServerTypeEnum.ELASTICSEARCH) {
            Response response = dataClientService.getESRestClient(server)
                    .performLowLevelRequest("GET", endpoint);
            return parseResponse(dataClientService, response.getEntity());
        } else {
            org.opensearch.client.Response response = dataClientService.getOSRestClient(server)
                    .performLowLevelRequest("GET", endpoint);
            return parseResponse(dataClientService, response.getEntity());
        }
    }

    /**
     * Parses the response from the action performed, and returns the resulting values as an object
     * of this class.
     * @param dataClientService an instance of the DataClientService class
     * @param entity the HttpEntity returned from the action performed
     * @return an instance of this class, containing all the index names of the given server
     * @throws IOException if could not parse the response
     */
    private static GetIndicesAction parseResponse(DataClientService dataClientService, HttpEntity entity) throws IOException {
        String jsonString = dataClientService.getStringBody(entity);
        JSONObject jsonObject = new JSONObject(jsonString);
        // Only the top-level keys are kept and the per-index details are dropped. The order is
        // whatever the key set yields, so no ordering is guaranteed. An empty object gives an
        // empty array.
        String[] indices = jsonObject.keySet().toArray(new String[0]);
        return new GetIndicesAction(indices);
    }
}
