package com.nordeno.identity.data.actions.indices;

import com.nordeno.identity.common.enums.ServerTypeEnum;
import com.nordeno.identity.common.model.Server;
import com.nordeno.identity.data.actions.DataClientService;
import com.nordeno.identity.data.actions.types.IndexRecordCountMS;

import java.io.IOException;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.apache.http.HttpEntity;
import org.elasticsearch.client.Response;

/**
 * Action of getting the total record count of a given index.
 */
@AllArgsConstructor
@Data
public class GetIndexRecordCountAction {
    private int count;

    /**
     * Submits the action to the given server for the specified index name, and instantiates and returns
     * the class.
     * @param dataClientService an instance of the DataClientService class
     * @param server the server on which to perform the action
     * @param indexName the name of the index for which to get the total record count
     * @return an instance of this class
     * @throws IOException if the action could not be performed
     */
    public static GetIndexRecordCountAction submit(DataClientService dataClientService, Server server, String indexName) throws IOException {
        // The _count endpoint with no query body counts every document in the index. indexName
        // goes into the path exactly as given.
        String endpoint = "/" + indexName + "/_count";
        // Any server type other than ELASTICSEARCH uses the OpenSearch client. Both branches send
        // the same request and share parseResponse, so the two must stay in step.
        if (server.getServerType() == ServerTypeEnum.ELASTICSEARCH) {
            Response countResponse = dataClientService.getESRestClient(server)
                    .performLowLevelRequest("GET", endpoint);
            return parseResponse(dataClientService, countResponse.getEntity());
        } else {
            org.opensearch.client.Response countResponse = dataClientService.getOSRestClient(server)
                    .performLowLevelRequest("GET", endpoint);
            return parseResponse(dataClientService, countResponse.getEntity());
        }
    }

    /**
     * Parses the response from the action performed, and uses the resulting values to instantiate
     * and return an object of this class.
     * @param dataClientService an instance of the DataClientService class
     * @param entity the HttpEntity returned from the action performed
     * @return an instance of this class, containing the count of total records in the index
     * @throws IOException if could not parse the response
     */
    private static GetIndexRecordCountAction parseResponse(DataClientService dataClientService, HttpEntity entity) throws IOException {
        // The JSON body is mapped onto IndexRecordCountMS, and only its count field is read from
        // it.
        IndexRecordCountMS countResponse = dataClientService.parseJsonStringToObject(IndexRecordCountMS.class, dataClientService.getStringBody(entity));
        long count = countResponse.count;
        return new GetIndexRecordCountAction((int) count);
    }
}
