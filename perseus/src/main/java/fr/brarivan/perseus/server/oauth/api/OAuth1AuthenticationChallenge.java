/*
 * Immutable challenge carrying the URL where a user authorizes an OAuth 1 request, plus a message
 * to show them.
 */
package fr.brarivan.perseus.server.oauth.api;

import fr.brarivan.perseus.server.common.auth.IAuthenticationChallenge;

import java.util.Objects;

public record OAuth1AuthenticationChallenge(String userAuthorizationURL, String message) implements IAuthenticationChallenge {

	/**
	 * Both components are required, so a null for either throws NullPointerException at
	 * construction.
	 */
	public OAuth1AuthenticationChallenge {
		Objects.requireNonNull(userAuthorizationURL);
		Objects.requireNonNull(message);
	}

}
