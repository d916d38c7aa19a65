package com.nordeno.identity.data.actions.indices;

import com.nordeno.identity.common.enums.ServerTypeEnum;
import com.nordeno.identity.common.model.Server;
import com.nordeno.identity.data.actions.DataClientService;

import java.io.IOException;

import lombok.Data;

import org.elasticsearch.client.Response;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.http.HttpStatus;

/**
 * The type Get index health action.
 */
@Data
public class GetIndexHealthAction {

    private String health;
    private String status;

    /**
     * Instantiates a new Get index health action.
     *
     * @param health the health
     * @param status the status
     */
    public GetIndexHealthAction(final String health, final String status) {
        this.health = health;
        this.status = status;
    }

    /**
     * Submit get index health action.
     *
     * @param dataClientService the data client service
     * @param server            the server
     * @param indexName         the index name
     * @return the get index health action
     * @throws IOException the io exception
     */
    public static GetIndexHealthAction submit(final DataClientService dataClientService, final Server server,
                                              final String indexName) throws IOException {

        if (server.getServerType() == ServerTypeEnum.ELASTICSEARCH) {
            // format=json returns an array with one object per matching index. s=index sorts that
            // array by index name.
            Response response = dataClientService.getESRestClient(server).performLowLevelRequest(
                    "GET", "/_cat/indices/" + indexName + "?v=true&s=index&format=json");
            // The client normally throws for error statuses before this point. This check rejects
            // any other status that is not 200.
            int status = response.getStatusLine().getStatusCode();
            if (status == HttpStatus.OK.value()) {
                JSONArray jsonArray = new JSONArray(dataClientService.getStringBody(response.getEntity()));
                // Only the first row is read. For a pattern matching several indices, that is the
                // alphabetically first one. An empty array throws JSONException.
                JSONObject result = jsonArray.getJSONObject(0);
                // health is the cluster colour of the index (green, yellow or red). status is
                // whether it is open or closed.
                return new GetIndexHealthAction(result.getString("health"), result.getString("status"));
            } else {
                throw new IOException("Error retrieving details for the index: " + indexName);
            }
        } else {
            // Same request and parsing as the Elasticsearch branch, through the OpenSearch client.
            org.opensearch.client.Response response = dataClientService.getOSRestClient(server)
                    .performLowLevelRequest("GET", "/_cat/indices/" + indexName + "?v=true&s=index&format=json");
            int status = response.getStatusLine().getStatusCode();
            if (status == HttpStatus.OK.value()) {
                JSONArray jsonArray = new JSONArray(dataClientService.getStringBody(response.getEntity()));
                JSONObject result = jsonArray.getJSONObject(0);
                return new GetIndexHealthAction(result.getString("health"), result.getString("status"));
            } else {
                throw new IOException("Error retrieving details for the index: " + indexName);
            }
        }
    }
}
