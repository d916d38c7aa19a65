package fr.brarivan.perseus.server.oauth.api;

import java.time.Instant;
import java.util.UUID;

/**
 *
 * Access token for OAuth-1 protocol
 *
 */
public interface IOAuth1AccessToken extends IOAuth1Token {

	/**
	 * Identifies the account that accepted the token.
	 */
	UUID getAccountId();

	Instant getCreationDate();

}
