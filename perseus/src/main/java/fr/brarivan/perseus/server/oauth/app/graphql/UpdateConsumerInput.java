/*
 * GraphQL input carrying the full new state of the consumer with the given key: its name plus its
 * trusted and provisional flags. The id, key and newName are required.
 */
package fr.brarivan.perseus.server.oauth.app.graphql;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

public record UpdateConsumerInput(UUID id, String key, String newName, boolean newTrusted, boolean newProvisional) implements IInput {

    public UpdateConsumerInput(UUID id, String key, String newName, boolean newTrusted, boolean newProvisional) {
        this.id = Objects.requireNonNull(id);
        this.key = Objects.requireNonNull(key);
        this.newName = Objects.requireNonNull(newName);
        // Both flags are primitives, so the record has no way to mark either one as unset.
        this.newTrusted = newTrusted;
        this.newProvisional = newProvisional;
    }

}
