/*
 * GraphQL input asking to rename the friend server identified by key to newName. The id, key and
 * newName must all be non-null, or construction fails.
 */
package fr.brarivan.perseus.server.oauth.app.graphql;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

public record RenameOAuthFriendInput(UUID id, String key, String newName) implements IInput {

    public RenameOAuthFriendInput(UUID id, String key, String newName) {
        this.id = Objects.requireNonNull(id);
        this.key = Objects.requireNonNull(key);
        this.newName = Objects.requireNonNull(newName);
    }
}
