/*
 * Builds the RDF REST client used to talk to a configured friend. Registered delegates get the
 * first chance, in list order, and the first one whose test accepts the friend builds the client.
 * Otherwise the friend's type string picks a built-in client. An OAuth 1 friend gets a new OAuth
 * client together with the shared token service and provider lookup. A basic friend gets a new
 * HTTP client from the shared builder.
 */
package fr.brarivan.perseus.server.oslc.infra;

import fr.brarivan.perseus.server.oauth.api.IOAuth1TokenService;
import fr.brarivan.perseus.server.oauth.api.IOAuthClientFactory;
import fr.brarivan.perseus.server.oauth.api.IOAuthServiceProviderLookup;
import fr.brarivan.perseus.server.oauth.entities.IOAuthFriend;
import fr.brarivan.perseus.server.oslc.api.IRdfRestClient;
import fr.brarivan.perseus.server.oslc.api.IRdfRestClientFactory;
import fr.brarivan.perseus.server.oslc.api.IRdfRestClientFactoryDelegate;
import fr.brarivan.perseus.server.oslc.services.HttpBasicRdfRestClient;
import fr.brarivan.perseus.server.oslc.services.OAuth1RdfRestClient;

import java.util.List;

import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.stereotype.Component;

@Component
public class RdfRestClientFactory implements IRdfRestClientFactory {

	private final IOAuthServiceProviderLookup.IProvider urlToOAuthServiceProvider;

	private final IOAuth1TokenService oauthTokenService;

	private final IOAuthClientFactory oauthClientFactory;

	private final HttpClientBuilder basicHttpClientBuilder;

	private final List<IRdfRestClientFactoryDelegate> delegates;

	public RdfRestClientFactory(IOAuthClientFactory oauthClientFactory,
			IOAuthServiceProviderLookup.IProvider urlToOAuthServiceProvider,
			IOAuth1TokenService oauthTokenService, HttpClientBuilder basicHttpClientBuilder,
			List<IRdfRestClientFactoryDelegate> delegates) {
		this.oauthClientFactory = oauthClientFactory;
		this.urlToOAuthServiceProvider = urlToOAuthServiceProvider;
		this.oauthTokenService = oauthTokenService;
		this.basicHttpClientBuilder = basicHttpClientBuilder;
		this.delegates = delegates;
	}

	@Override
	public IRdfRestClient createRdfRestClient(IOAuthFriend friend) {
		// findFirst stops at the first delegate that accepts the friend, so the order of the
		// injected list decides which delegate wins. Delegates after the match are never tested.
		// An empty list goes straight to the built-in types.
		return delegates.stream() //
				.filter(df -> df.test(friend)) //
				.findFirst() //
				.map(df -> df.createRdfRestClient(friend)) //
				.orElseGet(() -> {
					// Matching is exact and case-sensitive. Calling equals on the literal means a
					// null type takes neither branch and reaches the exception, not a
					// NullPointerException.
					if ("OAUTH1".equals(friend.getType())) {
						return new OAuth1RdfRestClient(friend, oauthClientFactory.createOAuthClient(),
								oauthTokenService, urlToOAuthServiceProvider);
					} else if ("BASIC".equals(friend.getType())) {
						// Each call builds a new HttpClient from the shared builder.
						return new HttpBasicRdfRestClient(basicHttpClientBuilder.build(), friend);
					}
					throw new IllegalArgumentException(String.format("Unknown friend type :'%s'", friend.getType()));
				});
	}
}
