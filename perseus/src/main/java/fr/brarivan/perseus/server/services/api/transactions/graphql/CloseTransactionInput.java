/*
 * Request to close the transaction named by transactionId. The constructor rejects null for both
 * the request id and the transaction id.
 */
package fr.brarivan.perseus.server.services.api.transactions.graphql;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

public record CloseTransactionInput(UUID id, UUID transactionId) implements IInput {
    public CloseTransactionInput(UUID id, UUID transactionId) {
        this.id = Objects.requireNonNull(id);
        this.transactionId = Objects.requireNonNull(transactionId);
    }
}
