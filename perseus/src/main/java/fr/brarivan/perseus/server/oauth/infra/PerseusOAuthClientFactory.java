/*
 * Builds OAuth clients, each over its own HTTP client wrapper built on one injected pool.
 */
package fr.brarivan.perseus.server.oauth.infra;

import fr.brarivan.perseus.server.oauth.api.IOAuthClientFactory;
import fr.brarivan.perseus.server.oauth.infra.http.PerseusOAuthHttpClient;
import fr.brarivan.perseus.server.oauth.infra.http.PerseusOAuthHttpClientPool;

import java.util.Objects;

import net.oauth.client.OAuthClient;

import org.springframework.stereotype.Component;

@Component
public class PerseusOAuthClientFactory implements IOAuthClientFactory {

	private final PerseusOAuthHttpClientPool httpClientPool;

	public PerseusOAuthClientFactory(PerseusOAuthHttpClientPool httpClientPool) {
		this.httpClientPool = Objects.requireNonNull(httpClientPool);
	}

	public OAuthClient createOAuthClient() {
		// A new client and wrapper are made on every call, so callers share no client state; only
		// the pool is shared.
		return new OAuthClient(new PerseusOAuthHttpClient(httpClientPool));
	}

}
