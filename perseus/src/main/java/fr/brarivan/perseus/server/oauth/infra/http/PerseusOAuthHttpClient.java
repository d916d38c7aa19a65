/*
 * Adapts the net.oauth HttpClient contract to Apache HttpClient: execute turns an OAuth
 * HttpMessage into an Apache request, sends it, and wraps the reply in an HttpMethodResponse. The
 * Apache client is fetched from the pool on first use and kept in a field until close releases it;
 * after that, the next request fetches a new one.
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

public class PerseusOAuthHttpClient implements HttpClient, Closeable {

	private final PerseusOAuthHttpClientPool clientPool;

	/**
	 * Null until the first getHttpClient call, and null again after close.
	 */
	private CloseableHttpClient client;

	public PerseusOAuthHttpClient(PerseusOAuthHttpClientPool clientPool) {
		this.clientPool = Objects.requireNonNull(clientPool);
	}

	@Override
	public HttpResponseMessage execute(HttpMessage request, Map<String, Object> httpParameters) throws IOException {
		// Build the request matching the HTTP method; only POST and PUT requests carry a body
		String method = request.method;
		String url = request.url.toExternalForm();
		InputStream body = request.getBody();

		// Methods are matched ignoring case. Anything other than POST, PUT or DELETE, such as
		// HEAD, is sent as a GET.
		boolean isDelete = "DELETE".equalsIgnoreCase(method);
		boolean isPost = "POST".equalsIgnoreCase(method);
		boolean isPut = "PUT".equalsIgnoreCase(method);

		HttpRequestBase httpRequest = null;
		byte[] excerpt = null;
		if (isPost || isPut) {
			HttpEntityEnclosingRequestBase entityRequest = isPost ? new HttpPost(url) : new HttpPut(url);
			httpRequest = entityRequest;

			if (body != null) {
				// The excerpt taken from the body goes to HttpMethodResponse along with the reply.
				ExcerptInputStream excerptStream = new ExcerptInputStream(body);
				excerpt = excerptStream.getExcerpt();
				// Content-Length is removed from the message so the header loop below does not add
				// it a second time. Its value becomes the entity length, and -1 when it is absent
				// means the length is unknown. A non-numeric value throws NumberFormatException.
				String contentLength = request.removeHeaders("Content-Length");
				entityRequest.setEntity(
						new InputStreamEntity(excerptStream, contentLength == null ? -1 : Long.parseLong(contentLength)));
			}
		} else if (isDelete) {
			httpRequest = new HttpDelete(url);
		} else {
			httpRequest = new HttpGet(url);
		}

		for (Map.Entry<String, String> header : request.headers) {
			httpRequest.addHeader(header.getKey(), header.getValue());
		}

		URL serverUrl = httpRequest.getURI().toURL();
		// The client is created once and reused for later requests
		CloseableHttpClient httpClient = this.getHttpClient(serverUrl);
		HttpResponse httpResponse = httpClient.execute(httpRequest);

		return new HttpMethodResponse(httpRequest, httpResponse, excerpt, request.getContentCharset());
	}

	public CloseableHttpClient getHttpClient(URL url) {
		// The URL only matters on the first call; later calls return the cached client whatever
		// URL is given.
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
				// Cleared in finally, so even a close that throws lets the next request obtain a
				// fresh client.
				client = null;
			}
		}
	}

}
