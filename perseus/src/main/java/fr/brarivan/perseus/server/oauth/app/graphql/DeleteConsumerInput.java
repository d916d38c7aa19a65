/*
 * GraphQL input that names the consumer to delete by its key. MutationDeleteConsumerDataFetcher
 * hands the key to the consumer service, and both fields must be non-null.
 */
package fr.brarivan.perseus.server.oauth.app.graphql;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

public record DeleteConsumerInput(UUID id, String key) implements IInput {

    public DeleteConsumerInput(UUID id, String key) {
        this.id = Objects.requireNonNull(id);
        this.key = Objects.requireNonNull(key);
    }
}
