/*
 * Success result of a consumer update, holding the non-null request id and a message that may be
 * null.
 */
package fr.brarivan.perseus.server.oauth.app.graphql;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

public record UpdateConsumerSuccessPayload(UUID id, String message) implements IPayload {

    public UpdateConsumerSuccessPayload(UUID id, String message) {
        this.id = Objects.requireNonNull(id);
        this.message = message;
    }
}
