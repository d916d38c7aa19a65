/*
 * Asks to remove one stored user-friend API key by apiKeyId; the service deletes it only if the
 * current account owns it.
 */
package fr.brarivan.perseus.server.jama.app.graphql;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;

/**
 * Input to remove a registered user-friend API key.
 *
 */
public record ClearUserFriendApiKeyInput(UUID id, UUID apiKeyId) implements ICause {

    public ClearUserFriendApiKeyInput(UUID id, UUID apiKeyId) {
        this.id = Objects.requireNonNull(id);
        this.apiKeyId = Objects.requireNonNull(apiKeyId);
    }
}
