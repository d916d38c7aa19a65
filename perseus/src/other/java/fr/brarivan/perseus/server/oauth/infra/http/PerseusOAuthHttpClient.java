/*
 * Adapts a net.oauth HttpMessage to an Apache HttpClient 4 request and wraps the reply in an
 * HttpMethodResponse. execute picks POST, PUT, DELETE or GET, attaches any body, copies the
 * headers, then runs the request. It runs on a single CloseableHttpClient that is fetched lazily
 * from PerseusOAuthHttpClientPool on first use and kept until close. close releases that client
 * and clears the field, so a later execute fetches a fresh one. The cached field is not locked.
 */
package fr.brarivan.perseus.server.oauth.infra.http;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.Objects;

import net.oauth.client.ExcerptInputStream;
import net.oauth.client.httpclient4.HttpMethodResponse;
import net.oauth.http.HttpClient;
import net.oauth.http.HttpMessage;
import net.oauth.http.HttpResponseMessage;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * A custom OAuth HTTP client giving access to the underlying HttpClient's
 * instance, which is obtained from the pool once and reused until closed.
 *
 */
public class PerseusOAuthHttpClient implements HttpClient, Closeable {
    private static final Logger LOG = LoggerFactory.getLogger(PerseusOAuthHttpClient.class);

    private final PerseusOAuthHttpClientPool clientPool;

    /**
     * Stays null until the first getHttpClient call, and is set back to null by close.
     */
    private CloseableHttpClient client;

    public PerseusOAuthHttpClient(PerseusOAuthHttpClientPool clientPool) {
        this.clientPool = Objects.requireNonNull(clientPool);
    }

    @Override
    public HttpResponseMessage execute(HttpMessage request, Map<String, Object> httpParameters) throws IOException {
        String method = request.method;
        String url = request.url.toExternalForm();
        InputStream body = request.getBody();
        boolean isDelete = "DELETE".equalsIgnoreCase(method);
        boolean isPost = "POST".equalsIgnoreCase(method);
        boolean isPut = "PUT".equalsIgnoreCase(method);
        // Stays null when there is no POST or PUT body, and is passed to HttpMethodResponse as is.
        byte[] excerpt = null;

        HttpRequestBase httpRequest;
        if (isPost || isPut) {
            HttpEntityEnclosingRequestBase entityRequest;
            if (isPost) {
                entityRequest = new HttpPost(url);
            } else {
                entityRequest = new HttpPut(url);
            }
            if (body != null) {
                // The wrapping stream records the leading bytes that pass through it, and that
                // excerpt is handed to the response.
                ExcerptInputStream e = new ExcerptInputStream(body);
                excerpt = e.getExcerpt();
                // Content-Length is removed from the headers so the copy loop below does not add
                // it a second time. Its value becomes the entity length, or -1 (unknown) when
                // absent. A non-numeric value throws NumberFormatException.
                String length = request.removeHeaders("Content-Length");
                entityRequest.setEntity(new InputStreamEntity(e, (length == null) ? -1 : Long.parseLong(length)));
            }
            httpRequest = entityRequest;
        } else if (isDelete) {
            httpRequest = new HttpDelete(url);
        } else {
            // Any other method falls back to GET, including HEAD or a null method, because
            // equalsIgnoreCase(null) is false.
            httpRequest = new HttpGet(url);
        }
        for (Map.Entry<String, String> header : request.headers) {
            httpRequest.addHeader(header.getKey(), header.getValue());
        }

        // The URL matters only on the first call. Later calls reuse the cached client whatever
        // host they target.
        CloseableHttpClient httpClient = getHttpClient(httpRequest.getURI().toURL());
        HttpResponse httpResponse = httpClient.execute((HttpUriRequest) httpRequest);
        // The Apache response is not closed here. Its body is read through the returned
        // HttpMethodResponse.
        return new HttpMethodResponse(httpRequest, httpResponse, excerpt, request.getContentCharset());
    }

    public CloseableHttpClient getHttpClient(URL url) {
        if (client == null) {
            client = clientPool.getHttpClient(url);
        }
        return client;
    }

    @Override
    public void close() throws IOException {
        if (client != null) {
            try {
                client.close();
            } finally {
                // Runs in finally so the field is cleared even if close throws, and the next
                // execute fetches a new client.
                client = null;
            }
        }
    }
}
