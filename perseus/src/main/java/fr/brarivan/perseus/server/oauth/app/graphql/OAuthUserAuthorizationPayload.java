/*
 * Payload that pairs a request id with a user authorization URL string and a FriendDescriptor. The
 * constructor throws NullPointerException if any of the three is null, so consumers can read them
 * without checks.
 */
package fr.brarivan.perseus.server.oauth.app.graphql;

import fr.brarivan.perseus.server.common.auth.FriendDescriptor;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

public record OAuthUserAuthorizationPayload(UUID id, String userAuthorizationURL, FriendDescriptor friendDescriptor) implements IPayload {

    public OAuthUserAuthorizationPayload(UUID id, String userAuthorizationURL, FriendDescriptor friendDescriptor) {
        this.id = Objects.requireNonNull(id);
        this.userAuthorizationURL = Objects.requireNonNull(userAuthorizationURL);
        this.friendDescriptor = Objects.requireNonNull(friendDescriptor);
    }
}
