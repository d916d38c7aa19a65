package fr.brarivan.perseus.server.oauth.api;

import java.io.IOException;
import java.net.URL;

import net.oauth.OAuthServiceProvider;

/**
 * Result of the discovery of an OAuth service provider.
 */
public interface IOAuthServiceProviderLookup {

	/**
	 * The discovered provider, carrying the endpoints that OAuth calls made through this lookup go
	 * to.
	 */
	OAuthServiceProvider getOAuthServiceProvider();

	/**
	 * Free text describing the discovered resource, taken from the same lookup.
	 */
	String getAbout();

	/**
	 * Performs the discovery from a base URL; callers must handle the IOException it declares.
	 */
	interface IProvider {
		/**
		 * @param baseURL
		 *            The URL-like string to perform the OAuth Service Provider lookup Currently
		 *            supports:
		 *            <ul>
		 *            <li>baseURL ends with '.well-known/oauth-authorization-server': the resource
		 *            shall represent an OAuth Authorization Server</li>
		 *            <li>baseURL ends with '.well-known/oauth-protected-resource': the resource
		 *            shall represent an OAuth Protected Resource</li>
		 *            </ul>
		 * @return the discovered service provider
		 * @throws IOException
		 */
		IOAuthServiceProviderLookup getOAuthServiceProvider(URL baseURL) throws IOException;
	}
}
