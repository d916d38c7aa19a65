/*
 * Access token issued to a consumer. It adds the account it acts for and the time it was created,
 * and it always reports itself as an access token.
 */
package fr.brarivan.perseus.server.oauth.dto;

import fr.brarivan.perseus.server.oauth.api.IOAuth1AccessToken;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

public class PerseusAccessToken extends AbstractPerseusToken implements IOAuth1AccessToken {

	/** The identifier of the user that accepted this token */
	private final UUID accountId;

	private final Instant creationDate;

	/**
	 * The account id and the creation date are required too, and they are checked only after the
	 * base constructor has checked the token, secret and consumer key.
	 */
	public PerseusAccessToken(String token, String secret, String consumerKey, UUID accountId, Instant creationDate) {
		super(token, secret, consumerKey);
		this.accountId = Objects.requireNonNull(accountId);
		this.creationDate = Objects.requireNonNull(creationDate);
	}

	@Override
	public boolean isAccessToken() {
		return true;
	}

	@Override
	public UUID getAccountId() {
		return this.accountId;
	}

	@Override
	public Instant getCreationDate() {
		return creationDate;
	}

}
