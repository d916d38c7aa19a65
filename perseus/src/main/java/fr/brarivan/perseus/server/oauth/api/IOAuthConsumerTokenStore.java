package fr.brarivan.perseus.server.oauth.api;

import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;

/**
 * This service is responsible for storing/revoking Perseus permissions given to OAuth Consumers to interact with the exposed Perseus APIs
 * 
 *
 */
public interface IOAuthConsumerTokenStore {

    /**
     * @param accessTokenId the id of the Perseus access token allowing the interaction
     * @param cause the event that caused this action
     * @return true if the Perseus access token was revoked, false if not
     */
    boolean revokeConsumerToken(UUID accessTokenId, ICause cause);
}
