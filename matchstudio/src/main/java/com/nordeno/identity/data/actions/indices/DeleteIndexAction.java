package com.nordeno.identity.data.actions.indices;

import com.nordeno.identity.common.enums.ServerTypeEnum;
import com.nordeno.identity.common.model.Server;
import com.nordeno.identity.data.actions.DataClientService;
import com.nordeno.identity.data.actions.types.DeleteIndexMS;

import java.io.IOException;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpEntity;
import org.elasticsearch.client.Response;

/**
 * The type Delete index action.
 */
@Slf4j
@Data
public class DeleteIndexAction {

    private boolean deleted;

    /**
     * Instantiates a new Delete index action.
     *
     * @param deleted whether the index deletion was acknowledged
     */
    public DeleteIndexAction(final boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * Submit delete index action.
     *
     * @param dataClientService the data client service
     * @param server            the server
     * @param indexName         the index name
     * @return the delete index action
     * @throws IOException the io exception
     */
    public static DeleteIndexAction submit(final DataClientService dataClientService, final Server server,
                                           final String indexName) throws IOException {
        // Same 30-second master and acknowledgement timeouts as index creation.
        String endpoint = "/" + indexName + "?master_timeout=30s&timeout=30s";

        if (server.getServerType() == ServerTypeEnum.ELASTICSEARCH) {
            // The low-level client throws a ResponseException, which is an IOException, for error
            // statuses. A missing index therefore surfaces as an exception, not as deleted=false.
            Response response = dataClientService.getESRestClient(server).performLowLevelRequest(
                    "DELETE", endpoint);
            return parseResponse(dataClientService, response.getEntity());
        } else {
            org.opensearch.client.Response response = dataClientService.getOSRestClient(server)
                    .performLowLevelRequest("DELETE", endpoint);
            return parseResponse(dataClientService, response.getEntity());
        }
    }

    private static DeleteIndexAction parseResponse(final DataClientService dataClientService, final HttpEntity entity)
            throws IOException {

        DeleteIndexMS responseObject = dataClientService.parseJsonStringToObject(DeleteIndexMS.class,
                dataClientService.getStringBody(entity));
        // deleted is the acknowledged flag from the response body.
        return new DeleteIndexAction(responseObject.acknowledged);
    }
}
