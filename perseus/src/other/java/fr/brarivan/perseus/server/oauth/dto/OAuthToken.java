package fr.brarivan.perseus.server.oauth.dto;

import fr.brarivan.perseus.server.oauth.api.IOAuth1Token;

import java.util.Objects;

/**
 * An access token requested by an application on behalf of a logged in user. This token is
 * reviewed by the user before it is passed on to the application.
 */
public class OAuthToken implements IOAuth1Token {

	/**
	 * Simple immutable token whose kind is fixed at construction rather than by subclass.
	 */
	private final String token;

	private final String secret;

	private final boolean accessToken;

	/**
	 * Token and secret must not be null; null throws NullPointerException.
	 */
	public OAuthToken(String token, String secret, boolean accessToken) {
		super();
		this.token = Objects.requireNonNull(token);
		this.secret = Objects.requireNonNull(secret);
		this.accessToken = accessToken;
	}

	public String getToken() {
		return token;
	}

	public String getSecret() {
		return secret;
	}

	public boolean isAccessToken() {
		return accessToken;
	}


}
