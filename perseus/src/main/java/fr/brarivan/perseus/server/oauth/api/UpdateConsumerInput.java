/*
 * Carries an update request for a consumer. The id, key and newName must be non-null, while the
 * two primitive flags always hold a value.
 */
package fr.brarivan.perseus.server.oauth.api;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

public record UpdateConsumerInput(UUID id, String key, String newName, boolean newTrusted, boolean newProvisional) implements IInput {

    public UpdateConsumerInput {
        Objects.requireNonNull(id);
        Objects.requireNonNull(key);
        Objects.requireNonNull(newName);
    }
}
