/*
 * Payload confirming credentials were registered for a friend, echoing its friendKey.
 */
package fr.brarivan.perseus.server.oslc.api.graphql;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

public record RegisterFriendCredentialsSuccessPayload(UUID id, String friendKey) implements IPayload {

    /**
     * Both components are required.
     */
    public RegisterFriendCredentialsSuccessPayload {
        Objects.requireNonNull(id);
        Objects.requireNonNull(friendKey);
    }
}
