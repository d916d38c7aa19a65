package fr.brarivan.perseus.server.oauth.entities;

import java.time.Instant;
import java.util.UUID;

/**
 * Persisted consumer token record, tied to a consumer key and, once granted, an account.
 */
public interface IOAuthConsumerToken {

	/**
	 * @return the consumerToken
	 */
	public abstract String getToken();

	/**
	 * @param token the consumerToken to set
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
	 * @return the consumerKey
	 */
	public abstract String getConsumerKey();

	/**
	 * @param consumerKey the consumerKey to set
	 */
	public abstract void setConsumerKey(String consumerKey);

	/**
	 * Account and creation date of the grant, mirroring the access token record.
	 */
	public abstract UUID getAccountId();

	public abstract void setAccountId(UUID accountId);

	public abstract Instant getCreationDate();

	public abstract void setCreationDate(Instant creationDate);

}
