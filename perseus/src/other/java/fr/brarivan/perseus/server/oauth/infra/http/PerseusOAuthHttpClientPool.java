/*
 * Builds a new CloseableHttpClient from the shared oauthHttpClientBuilder on every call and
 * ignores the server URL. Each client therefore carries that builder's timeouts, default headers
 * and system-property settings.
 */
package fr.brarivan.perseus.server.oauth.infra.http;

import java.net.URL;

import net.oauth.client.httpclient4.HttpClientPool;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PerseusOAuthHttpClientPool implements HttpClientPool {
	@Autowired
	private HttpClientBuilder oauthHttpClientBuilder;
	
	public CloseableHttpClient getHttpClient(URL server) {
		return oauthHttpClientBuilder.build();
	}
}
