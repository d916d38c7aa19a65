package fr.brarivan.perseus.server.oauth.api;

import java.util.UUID;

/**
 * Interface for an OAuth1 Token implemented by a pair of a token value and a corresponding secret
 * (as described in the OAuth1 specification).
 * 
 *
 */
public interface IOAuth1Token {

    /**
     * @return the id of the token
     */
    UUID getId();

    /**
     * @return the token value
     */
    String getToken();

    /**
     * @return the corresponding secret
     */
    String getSecret();

    /**
     * @return true if this token represents an access token and false if it's a temporary token
     *         used for the OAuth 2 steps
     */
    boolean isAccessToken();
}
