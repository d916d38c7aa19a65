/*
 * Immutable GraphQL payload that pairs a request id with a realm string and a FriendDescriptor.
 * The explicit canonical constructor throws NullPointerException if any of the three is null, so
 * readers never need to null-check them.
 */
package fr.brarivan.perseus.server.oauth.app.graphql;

import fr.brarivan.perseus.server.common.auth.FriendDescriptor;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

public record BasicUserAuthorizationPayload(UUID id, String realm, FriendDescriptor friendDescriptor) implements IPayload {

    public BasicUserAuthorizationPayload(UUID id, String realm, FriendDescriptor friendDescriptor) {
        this.id = Objects.requireNonNull(id);
        this.realm = Objects.requireNonNull(realm);
        this.friendDescriptor = Objects.requireNonNull(friendDescriptor);
    }
}
