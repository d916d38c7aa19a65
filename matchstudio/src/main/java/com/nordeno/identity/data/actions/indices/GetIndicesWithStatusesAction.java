package com.nordeno.identity.data.actions.indices;

import com.nordeno.identity.common.enums.ServerTypeEnum;
import com.nordeno.identity.common.model.Server;
import com.nordeno.identity.data.actions.DataClientService;
import com.nordeno.identity.data.actions.types.ClusterHealthMS;
import com.nordeno.identity.data.actions.types.IndexHealthMS;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.apache.http.HttpEntity;
import org.elasticsearch.client.Response;

/**
 * Action of getting the status of each index in a server.
 */
@AllArgsConstructor
@Data
public class GetIndicesWithStatusesAction {
    private Map<String, String> statusMap;

    /**
     * Submits the action to the given server and all indexes, and instantiates and returns the class.
     * @param dataClientService an instance of the DataClientService class
     * @param server the server on which to perform the action
     * @return an instance of this class
     * @throws IOException if the action could not be performed
     */
    public static GetIndicesWithStatusesAction submit(DataClientService dataClientService, Server server) throws IOException {
        // level=indices makes cluster health add a per-index section, which parseResponse reads.
        // master_timeout and timeout each cap waiting at 30 seconds.
        String endpoint = "/_cluster/health?master_timeout=30s&level=indices&timeout=30s";
        // Any server type other than ELASTICSEARCH uses the OpenSearch client. Both branches share
        // parseResponse.
        if(server.getServerType() == ServerTypeEnum.ELASTICSEARCH) {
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
     * Parses the response from the action performed on the given server and all its indices, and
     * returns the result as an instance of this class.
     * @param dataClientService an instance of the DataClientService class
     * @param entity the HttpEntity returned from the action performed
     * @return an instance of this class, containing all the index names of the given server with
     * their respective status values
     * @throws IOException if could not parse the response
     */
    private static GetIndicesWithStatusesAction parseResponse(DataClientService dataClientService, HttpEntity entity) throws IOException {
        // A fresh map is filled here so the result holds only plain index name to status pairs,
        // not the parsed health objects.
        Map<String, String> statusMap = new HashMap<>();

        ClusterHealthMS responseObject = dataClientService.parseJsonStringToObject(ClusterHealthMS.class, dataClientService.getStringBody(entity));
        // The loop below dereferences this map directly, so a response without the per-index
        // section would throw NullPointerException.
        Map<String, IndexHealthMS> indices = responseObject.indices;
        for(Map.Entry<String, IndexHealthMS> entry : indices.entrySet()) {
            String indexName = entry.getKey();
            // The health status string, such as green, yellow or red, is copied unchanged.
            String status = entry.getValue().status;
            statusMap.put(indexName, status);
        }
        return new GetIndicesWithStatusesAction(statusMap);
    }
}
