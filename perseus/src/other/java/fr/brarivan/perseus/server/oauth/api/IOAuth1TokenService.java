package fr.brarivan.perseus.server.oauth.api;

import java.util.Optional;

/**
 *
 * Service to persist OAuth-1 tokens as consumer tokens for a consumer application trying to connect
 * to Perseus
 *
 */
public interface IOAuth1TokenService {

	/**
	 * Tokens are stored per endURI, so the same URI must be used to store, read and forget a
	 * token.
	 */
	Optional<IOAuth1Token> getCurrentOAuthToken(String endURI);

	void forgetOAuthToken(IOAuth1Token oAuth1Token, String endURI);

	void storeOAuthToken(IOAuth1Token originalOAuth1Token, String endURI);

}
