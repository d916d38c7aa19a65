package com.nordeno.identity.data.actions.documents;

import com.nordeno.identity.common.enums.ServerTypeEnum;
import com.nordeno.identity.common.model.Server;
import com.nordeno.identity.data.actions.DataClientService;
import com.nordeno.identity.data.actions.types.DocWriteMS;

import java.io.IOException;
import java.util.Map;

import lombok.Data;

import org.apache.http.HttpEntity;
import org.elasticsearch.client.Response;
import org.elasticsearch.common.Strings;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;

/**
 * The type Update or create document action.
 */
@Data
public final class UpdateOrCreateDocumentAction {

    private String documentId;

    /**
     * Instantiates a new Update or create document action.
     *
     * @param documentId the document id
     */
    public UpdateOrCreateDocumentAction(final String documentId) {
        this.documentId = documentId;
    }

    /**
     * Submit update or create document action.
     *
     * @param dataClientService  the data client service
     * @param server             the server
     * @param indexName          the index name
     * @param source             the source
     * @param refreshImmediately the refresh immediately
     * @param documentId         the document id
     * @return the update or create document action
     * @throws IOException the io exception
     */
    public static UpdateOrCreateDocumentAction submit(final DataClientService dataClientService, final Server server,
                                                      final String indexName, final Map<String, String> source,
                                                      final boolean refreshImmediately, final String documentId)
            throws IOException {

        // With a null id the server generates one. With an id, that document is created or
        // replaced. %b prints true or false, e.g. index "people", no id, refresh true gives
        // "/people/_doc?timeout=1m&refresh=true".
        String endpoint = documentId == null
                ? String.format("/%s/_doc?timeout=1m&refresh=%b", indexName, refreshImmediately)
                : String.format("/%s/_doc/%s?timeout=1m&refresh=%b", indexName, documentId, refreshImmediately);

        // Built once before the branch so both clients send the same JSON.
        final String reqBody = getRequestBody(source);
        if (server.getServerType() == ServerTypeEnum.ELASTICSEARCH) {
            Response response = dataClientService.getESRestClient(server).performLowLevelRequest(
                    "POST", endpoint, reqBody);
            return parseResponse(dataClientService, response.getEntity());
        } else {
            org.opensearch.client.Response response = dataClientService.getOSRestClient(server)
                    .performLowLevelRequest("POST", endpoint, reqBody);
            return parseResponse(dataClientService, response.getEntity());
        }
    }

    private static String getRequestBody(final Map<String, String> source) throws IOException {
        try (XContentBuilder xcb = XContentFactory.jsonBuilder()) {
            // The map holds only strings, so every field is written as a JSON string value.
            xcb.map(source);
            return Strings.toString(xcb);
        }
    }

    /**
     * Reads the id from the write response. When no id was passed in, this is the one the server
     * generated.
     */
    private static UpdateOrCreateDocumentAction parseResponse(final DataClientService dataClientService,
                                                              final HttpEntity entity) throws IOException {

        DocWriteMS response = dataClientService.parseJsonStringToObject(DocWriteMS.class,
                dataClientService.getStringBody(entity));
        // This id can differ from the documentId argument, which may be null.
        return new UpdateOrCreateDocumentAction(response._id);
    }
}
