package com.nordeno.identity.data.actions.documents;

import com.nordeno.identity.common.enums.ServerTypeEnum;
import com.nordeno.identity.common.model.Server;
import com.nordeno.identity.data.actions.DataClientService;

import java.io.IOException;

/**
 * Deletes one document by ID on either server type.
 */
public final class DeleteDocumentAction {

    private DeleteDocumentAction() {
    }

    /**
     * Submit a delete document request.
     *
     * @param dataClientService The client service for Elasticsearch and OpenSearch.
     * @param server The server holding the document.
     * @param indexName The index name for the document.
     * @param documentId The ID of the document to delete.
     *
     * @throws IOException if the request fails.
     */
    public static void submit(final DataClientService dataClientService,
                              final Server server,
                              final String indexName,
                              final String documentId) throws IOException {
        // The index name and document ID go into the path unencoded, so they must already be valid
        // path segments. The server waits up to one minute.
        final String endpoint = "/" + indexName + "/_doc/" +  documentId + "?timeout=1m";

        // Any server type other than ELASTICSEARCH uses the OpenSearch client.
        if(server.getServerType() == ServerTypeEnum.ELASTICSEARCH) {
            dataClientService.getESRestClient(server).performLowLevelRequest(
                    "DELETE",
                    endpoint
            );
        } else {
            dataClientService.getOSRestClient(server).performLowLevelRequest(
                    "DELETE",
                    endpoint
            );
        }
    }
}
