/*
 * Success payload for registering a friend PAT, carrying the request id and the friend key;
 * neither may be null.
 */
package fr.brarivan.perseus.server.polarion.app.graphql;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

public record RegisterFriendPATSuccessPayload(UUID id, String friendKey) implements IPayload {

    public RegisterFriendPATSuccessPayload(UUID id, String friendKey) {
        this.id = Objects.requireNonNull(id);
        this.friendKey = Objects.requireNonNull(friendKey);
    }
}
