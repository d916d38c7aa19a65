package com.nordeno.identity.common.util;

import java.io.Closeable;
import java.io.IOException;

import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.opensearch.client.Request;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.Response;
import org.opensearch.client.RestClient;
import org.opensearch.client.RestClientBuilder;

/**
 * Holds the low-level REST client of one OpenSearch server and sends plain requests through
 * it. A status of 400 or more throws ResponseException, except 404 on HEAD, which comes back as a
 * response.
 */
public class OpenSearchClient implements Closeable {

    private final RestClient lowLevelClient;
    private volatile boolean closed;

    public OpenSearchClient(final RestClientBuilder restClientBuilder) {
        this.lowLevelClient = restClientBuilder.build();
    }

    public Response performLowLevelRequest(final String method, final String endpoint) throws IOException {
        return lowLevelClient.performRequest(new Request(method, endpoint));
    }

    /**
     * Sends a JSON body; a null body sends none.
     */
    public Response performLowLevelRequest(final String method, final String endpoint, final String jsonBody)
        throws IOException {
        Request request = new Request(method, endpoint);
        if (jsonBody != null) {
            request.setEntity(new NStringEntity(jsonBody, ContentType.APPLICATION_JSON));
        }
        return lowLevelClient.performRequest(request);
    }

    public Response performLowLevelRequest(final String method, final String endpoint, final RequestOptions options)
        throws IOException {
        Request request = new Request(method, endpoint);
        request.setOptions(options);
        return lowLevelClient.performRequest(request);
    }

    public boolean isClosed() {
        return closed || !lowLevelClient.isRunning();
    }

    @Override
    public void close() throws IOException {
        closed = true;
        lowLevelClient.close();
    }
}
