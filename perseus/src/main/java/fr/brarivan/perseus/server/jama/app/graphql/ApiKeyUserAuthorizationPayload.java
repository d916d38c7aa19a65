package fr.brarivan.perseus.server.jama.app.graphql;

import fr.brarivan.perseus.server.common.auth.FriendDescriptor;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

/**
 * Payload carrying the host name and the friend descriptor for which an API
 * key authorization is needed.
 *
 */
public record ApiKeyUserAuthorizationPayload(UUID id, String hostName, FriendDescriptor friendDescriptor) implements IPayload {

    public ApiKeyUserAuthorizationPayload(UUID id, String hostName, FriendDescriptor friendDescriptor) {
        this.id = Objects.requireNonNull(id);
        this.hostName = Objects.requireNonNull(hostName);
        this.friendDescriptor = Objects.requireNonNull(friendDescriptor);
    }
}
