/*
 * Immutable OAuth 1 token carrying an id, a token value, a secret and a flag telling whether it is
 * an access token rather than a request token.
 */
package fr.brarivan.perseus.server.oauth.dto;

import fr.brarivan.perseus.server.oauth.api.IOAuth1Token;

import java.util.Objects;
import java.util.UUID;

/**
 * Generic Implementation of a {@link IOAuth1Token}.
 * 
 */
public class OAuthToken implements IOAuth1Token {

	private final UUID id;

	private final String token;

	private final String secret;

	private final boolean accessToken;

	/**
	 * The id, token and secret must be non-null or a NullPointerException is thrown; the
	 * access-token flag is stored as given.
	 */
	public OAuthToken(UUID id, String token, String secret, boolean accessToken) {
		this.id = Objects.requireNonNull(id);
		this.token = Objects.requireNonNull(token);
		this.secret = Objects.requireNonNull(secret);
		this.accessToken = accessToken;
	}

	@Override
	public UUID getId() {
		return this.id;
	}

	@Override
	public String getToken() {
		return token;
	}

	@Override
	public String getSecret() {
		return secret;
	}

	@Override
	public boolean isAccessToken() {
		return accessToken;
	}

}
