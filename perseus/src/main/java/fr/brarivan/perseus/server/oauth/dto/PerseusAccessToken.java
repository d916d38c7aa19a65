/*
 * Access token bound to an account and a creation instant, on top of the token fields shared
 * through AbstractPerseusToken.
 */
package fr.brarivan.perseus.server.oauth.dto;

import fr.brarivan.perseus.server.oauth.api.IOAuth1AccessToken;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

public class PerseusAccessToken extends AbstractPerseusToken implements IOAuth1AccessToken {

	private final UUID accountId;

	private final Instant creationDate;

	/**
	 * Account id and creation date must be non-null, in addition to the null checks done by the
	 * superclass.
	 */
	public PerseusAccessToken(UUID id, String token, String secret, String consumerKey, UUID accountId,
			Instant creationDate) {
		super(id, token, secret, consumerKey);
		this.accountId = Objects.requireNonNull(accountId);
		this.creationDate = Objects.requireNonNull(creationDate);
	}

	@Override
	public boolean isAccessToken() {
		return true;
	}

	@Override
	public UUID getAccountId() {
		return accountId;
	}

	@Override
	public Instant getCreationDate() {
		return creationDate;
	}
}
