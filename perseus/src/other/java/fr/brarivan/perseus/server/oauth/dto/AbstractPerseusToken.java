/*
 * Base for immutable OAuth 1 tokens that hold the token, its secret and the key of the consumer
 * that requested it. Each subclass decides what isAccessToken returns.
 */
package fr.brarivan.perseus.server.oauth.dto;

import fr.brarivan.perseus.server.oauth.api.IOAuth1Token;

import java.util.Objects;

public abstract class AbstractPerseusToken implements IOAuth1Token {

	private final String token;

	private final String secret;

	private final String consumerKey;

	/**
	 * All three values are required, so a null in any of them throws NullPointerException and no
	 * object is created.
	 */
	public AbstractPerseusToken(String token, String secret, String consumerKey) {
		super();
		this.token = Objects.requireNonNull(token);
		this.secret = Objects.requireNonNull(secret);
		this.consumerKey = Objects.requireNonNull(consumerKey);
	}

	public String getToken() {
		return token;
	}

	public String getSecret() {
		return secret;
	}

	public String getConsumerKey() {
		return consumerKey;
	}

}
