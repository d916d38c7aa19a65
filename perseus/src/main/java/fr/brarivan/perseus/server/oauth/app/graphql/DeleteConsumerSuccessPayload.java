/*
 * Result of a consumer deletion, in which only the id is required.
 * MutationDeleteConsumerDataFetcher fills message with the key of the deleted consumer.
 */
package fr.brarivan.perseus.server.oauth.app.graphql;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

public record DeleteConsumerSuccessPayload(UUID id, String message) implements IPayload {

    public DeleteConsumerSuccessPayload(UUID id, String message) {
        this.id = Objects.requireNonNull(id);
        this.message = message;
    }
}
