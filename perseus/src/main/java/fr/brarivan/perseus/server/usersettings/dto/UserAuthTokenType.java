package fr.brarivan.perseus.server.usersettings.dto;

/**
 * Kinds of user authentication token, used to pick the delete service that handles a token.
 */
public enum UserAuthTokenType {

    /**
     * OAuth1 access token for an end-user account.
     */
    OAUTH1_ACCESS,
    /**
     * OAuth1 consumer for your end-user account.
     */
    OAUTH1_CONSUMER,

    /**
     * API key on OAuth2.
     */
    OAUTH2_API_KEY,

    /**
     * Personal Access Token (PAT).
     */
    PAT,

    /**
     * HTTP Basic with a password.
     */
    HTTP_BASIC;
}
