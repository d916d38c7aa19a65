package fr.brarivan.perseus.server.oauth.api;

import java.util.Optional;

import org.eclipse.sirius.components.events.ICause;

/**
 * This service is responsible for retrieving/storing OAuth1 user permissions to call/be called by an OAuth1 Friend.
 * It also enables to retrieve permissions call/be called by an OAuth1 Consumer  
 *
 */
public interface IOAuth1TokenService {

    /**
     * @param friendKey the friend identifier key
     * @return the OAuth1 Token corresponding to the current user permissions given to call/be called by the Friend designated by
     *         <b>friendKey</b> if available.
     */
    Optional<IOAuth1Token> getCurrentOAuthToken(String friendKey);

    /**
     * Delete the given OAuth1 Token
     * 
     * @param oauthToken a pair of token/secret representing an OAuth1 Token
     * @param friendKey the identifier of the friend this token was allowing to interact with
     * @param cause the event that caused this action
     */
    void forgetOAuthToken(IOAuth1Token oauthToken, String friendKey, ICause cause);

    /**
     * Saves an OAuth1 Token
     * 
     * @param oauthToken a pair of token/secret representing an OAuth1 Token
     * @param friendKey the id of the friend this token is allowing to interact with
     * @param cause the event that caused this action
     */
    void storeOAuthToken(IOAuth1Token oauthToken, String friendKey, ICause cause);
}
