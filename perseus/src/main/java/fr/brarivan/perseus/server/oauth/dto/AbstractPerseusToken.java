/*
 * Holds the id, token value, secret and consumer key shared by Perseus OAuth 1 tokens; subclasses
 * decide what isAccessToken returns and add their own data.
 */
package fr.brarivan.perseus.server.oauth.dto;

import fr.brarivan.perseus.server.oauth.api.IOAuth1Token;

import java.util.Objects;
import java.util.UUID;

public abstract class AbstractPerseusToken implements IOAuth1Token {

	private final UUID id;

	private final String token;

	private final String secret;

	private final String consumerKey;

	/**
	 * A null argument throws a NullPointerException, so the getters never return null.
	 */
	public AbstractPerseusToken(UUID id, String token, String secret, String consumerKey) {
		this.id = Objects.requireNonNull(id);
		this.token = Objects.requireNonNull(token);
		this.secret = Objects.requireNonNull(secret);
		this.consumerKey = Objects.requireNonNull(consumerKey);
	}

	@Override
	public UUID getId() {
		return id;
	}

	@Override
	public String getToken() {
		return token;
	}

	@Override
	public String getSecret() {
		return secret;
	}

	public String getConsumerKey() {
		return consumerKey;
	}
}
