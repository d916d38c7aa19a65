package fr.brarivan.perseus.server.jama.app.graphql;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;

/**
 * User-friend association. The API key and secret supplied by the client for
 * an OAuth friend in the context of the current account.
 *
 */
public record UserFriendApiKeyInput(UUID id, String friendKey, String key, String secret) implements ICause {

    public UserFriendApiKeyInput(UUID id, String friendKey, String key, String secret) {
        this.id = Objects.requireNonNull(id);
        this.friendKey = Objects.requireNonNull(friendKey);
        this.key = Objects.requireNonNull(key);
        this.secret = Objects.requireNonNull(secret);
    }
}
