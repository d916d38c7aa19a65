package fr.brarivan.perseus.server.jama.app.graphql;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

/**
 * GraphQL payload returned by the mutation registering a friend API key.
 *
 */
public record RegisterFriendApiKeySuccessPayload(UUID id, String friendKey) implements IPayload {

    public RegisterFriendApiKeySuccessPayload(UUID id, String friendKey) {
        this.id = Objects.requireNonNull(id);
        this.friendKey = Objects.requireNonNull(friendKey);
    }
}
