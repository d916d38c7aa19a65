/*
 * Payload for a PAT authorization request that pairs the request id with a host name and a friend
 * descriptor; the explicit canonical constructor rejects null for all three.
 */
package fr.brarivan.perseus.server.polarion.app.graphql;

import fr.brarivan.perseus.server.common.auth.FriendDescriptor;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

public record PATUserAuthorizationPayload(UUID id, String hostName, FriendDescriptor friendDescriptor) implements IPayload {

    public PATUserAuthorizationPayload(UUID id, String hostName, FriendDescriptor friendDescriptor) {
        this.id = Objects.requireNonNull(id);
        this.hostName = Objects.requireNonNull(hostName);
        this.friendDescriptor = Objects.requireNonNull(friendDescriptor);
    }

}
