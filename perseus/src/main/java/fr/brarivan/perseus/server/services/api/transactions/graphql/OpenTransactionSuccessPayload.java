/*
 * Success reply when a transaction is opened. It returns the new transactionId, which must not be
 * null, together with the required request id and an optional message.
 */
package fr.brarivan.perseus.server.services.api.transactions.graphql;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

public record OpenTransactionSuccessPayload(UUID id, String message, UUID transactionId) implements IPayload {
    public OpenTransactionSuccessPayload(UUID id, String message, UUID transactionId) {
        this.id = Objects.requireNonNull(id);
        this.message = message;
        this.transactionId = Objects.requireNonNull(transactionId);
    }
}
