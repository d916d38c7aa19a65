/*
 * Supplies net.oauth OAuthClient instances used to make OAuth 1 requests.
 */
package fr.brarivan.perseus.server.oauth.api;

import net.oauth.client.OAuthClient;

public interface IOAuthClientFactory {
	OAuthClient createOAuthClient();
}
