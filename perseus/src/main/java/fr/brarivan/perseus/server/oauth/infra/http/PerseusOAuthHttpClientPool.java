/*
 * Builds a new Apache client from the injected OAuth builder on every getHttpClient call. The
 * server URL is ignored, so every host gets an identically configured client.
 */
package fr.brarivan.perseus.server.oauth.infra.http;

import java.net.URL;
import java.util.Objects;

import net.oauth.client.httpclient4.HttpClientPool;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.stereotype.Component;

@Component
public class PerseusOAuthHttpClientPool implements HttpClientPool {

	private final HttpClientBuilder oauthHttpClientBuilder;

	public PerseusOAuthHttpClientPool(HttpClientBuilder oauthHttpClientBuilder) {
		this.oauthHttpClientBuilder = Objects.requireNonNull(oauthHttpClientBuilder);
	}

	@Override
	public CloseableHttpClient getHttpClient(URL server) {
		return oauthHttpClientBuilder.build();
	}

}
