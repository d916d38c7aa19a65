/*
 * Success reply to a cancel request. It echoes the request id, which must not be null, and carries
 * an optional message.
 */
package fr.brarivan.perseus.server.services.api.transactions.graphql;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

public record CancelTransactionSuccessPayload(UUID id, String message) implements IPayload {
    public CancelTransactionSuccessPayload(UUID id, String message) {
        this.id = Objects.requireNonNull(id);
        this.message = message;
    }
}
