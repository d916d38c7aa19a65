package fr.brarivan.perseus.server.oauth.entities;

import java.time.Instant;
import java.util.UUID;

/**
 * Persisted access token record; friendKey links it to the issuing party.
 */
public interface IOAuthAccessToken {

	/**
	 * @return the token
	 */
	public abstract String getToken();

	/**
	 * @param token the token to set
	 */
	public abstract void setToken(String token);

	/**
	 * @return the tokenSecret
	 */
	public abstract String getSecret();

	/**
	 * @param secret the tokenSecret to set
	 */
	public abstract void setSecret(String secret);

	/**
	 * @return the friendKey
	 */
	public abstract String getFriendKey();

	/**
	 * @param friendKey the friendKey to set
	 */
	public abstract void setFriendKey(String friendKey);

	/**
	 * Account on whose behalf the token was granted, with creationDate recording when.
	 */
	public abstract UUID getAccountId();

	public abstract void setAccountId(UUID accountId);

	public abstract Instant getCreationDate();

	public abstract void setCreationDate(Instant creationDate);

}
