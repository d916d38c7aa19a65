/*
 * Fetches one document by index and id from an Elasticsearch or OpenSearch cluster and keeps only
 * its source fields. submit builds the endpoint and picks the client from the server type. It
 * raises the response buffer limit, performs the GET and hands the response entity to
 * parseResponse. parseResponse deserialises the body as GetMS and wraps its _source map.
 */
package com.nordeno.identity.data.actions.documents;

import com.nordeno.identity.common.enums.ServerTypeEnum;
import com.nordeno.identity.common.model.Server;
import com.nordeno.identity.data.actions.DataClientService;
import com.nordeno.identity.data.actions.types.GetMS;

import java.io.IOException;
import java.util.Map;

import lombok.Data;

import org.apache.http.HttpEntity;
import org.elasticsearch.client.HttpAsyncResponseConsumerFactory;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.Response;

/**
 * The type Get document action.
 */
@Data
public final class GetDocumentAction {

    /**
     * Byte limit, about 20 MB, for how much response body the heap-buffered consumer holds in
     * memory; a larger document body is rejected by the client.
     */
    private static final int BUFFER_SIZE = 20000000;
    private Map<String, Object> source;

    private GetDocumentAction(final Map<String, Object> source) {
        this.source = source;
    }

    /**
     * Submit get document action.
     *
     * @param dataClientService the data client service
     * @param server            the server
     * @return the get document action
     * @throws IOException the io exception
     */
    public static GetDocumentAction submit(final DataClientService dataClientService, final Server server,
                                           final String indexId, final String documentId) throws IOException {

        // For indexId "people" and documentId "42" this gives "/people/_doc/42"; neither value is
        // encoded.
        String endpoint = "/" + indexId + "/_doc/" + documentId;
        // Any server type other than ELASTICSEARCH goes down the OpenSearch branch.
        if (server.getServerType() == ServerTypeEnum.ELASTICSEARCH) {
            RequestOptions.Builder requestOptionsBuilder = RequestOptions.DEFAULT.toBuilder();
            // Only this request's options change; RequestOptions.DEFAULT is copied through
            // toBuilder, not modified.
            requestOptionsBuilder.setHttpAsyncResponseConsumerFactory(
                    new HttpAsyncResponseConsumerFactory.HeapBufferedResponseConsumerFactory(BUFFER_SIZE));
            Response response = dataClientService.getESRestClient(server).performLowLevelRequest(
                    "GET", endpoint, requestOptionsBuilder.build());
            return parseResponse(dataClientService, response.getEntity());
        } else {
            // The OpenSearch types are fully qualified because the Elasticsearch classes with the
            // same simple names are imported.
            org.opensearch.client.RequestOptions.Builder requestOptionsBuilder =
                    org.opensearch.client.RequestOptions.DEFAULT.toBuilder();
            requestOptionsBuilder.setHttpAsyncResponseConsumerFactory(
                    new org.opensearch.client.HttpAsyncResponseConsumerFactory
                            .HeapBufferedResponseConsumerFactory(BUFFER_SIZE));
            org.opensearch.client.Response response = dataClientService.getOSRestClient(server)
                    .performLowLevelRequest("GET", endpoint, requestOptionsBuilder.build());
            return parseResponse(dataClientService, response.getEntity());
        }
    }

    private static GetDocumentAction parseResponse(final DataClientService dataClientService, final HttpEntity entity)
            throws IOException {

        GetMS response = dataClientService.parseJsonStringToObject(GetMS.class,
                dataClientService.getStringBody(entity));
        // Response metadata such as the id is dropped; only the _source map is kept.
        return new GetDocumentAction(response._source);
    }
}
