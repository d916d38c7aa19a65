/*
 * Declares the server side of the OAuth 1 three-legged exchange. A request token is generated into
 * an accessor and later validated; it can then be marked authorized or rejected, and it yields a
 * callback and a verification code. Once the verifier is checked, an access token is generated.
 * Later requests validate that access token, and it can be resolved to a Spring Authentication.
 * Tokens and their secrets are looked up by their string value.
 */
package fr.brarivan.perseus.server.oauth.api;

import fr.brarivan.perseus.server.oauth.dto.PerseusRequestToken;

import java.io.IOException;
import java.util.Optional;

import net.oauth.OAuthAccessor;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;
import net.oauth.OAuthProblemException;

import org.springframework.security.core.Authentication;

public interface ITokenStrategy {

	void generateRequestToken(OAuthMessage requestMessage, OAuthAccessor accessor)
			throws OAuthException, IOException;

	String validateRequestToken(OAuthMessage message) throws OAuthException, IOException;

	String getCallback(String token) throws OAuthException;

	void markRequestTokenAuthorized(String token) throws OAuthException;

	boolean isRequestTokenAuthorized(String token) throws OAuthException;

	String generateVerificationCode(String token) throws OAuthException;

	void validateVerificationCode(OAuthMessage message) throws OAuthException, IOException;

	void generateAccessToken(OAuthMessage message, OAuthAccessor accessor)
			throws OAuthException, IOException;

	/**
	 * An empty Optional means no authentication could be resolved for the given access token.
	 */
	Optional<Authentication> getAuthentication(String accessToken);

	void validateAccessToken(OAuthMessage message, OAuthAccessor accessor) throws OAuthException, IOException;

	/** Answers the token-secret for the indicated token. */
	String getTokenSecret(String token) throws OAuthException;

	/** Remove same token from the list of list of pending tokens */
	void rejectRequestToken(String token);

	/**
	 * Unlike getAuthentication, a lookup failure is reported by throwing OAuthProblemException
	 * rather than by returning an empty result.
	 */
	PerseusRequestToken getRequestToken(String requestToken) throws OAuthProblemException;

}
