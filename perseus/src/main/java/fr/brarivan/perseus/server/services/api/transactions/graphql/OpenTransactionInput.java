package fr.brarivan.perseus.server.services.api.transactions.graphql;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

/**
 * Input of Mutation.openTransaction: the type of the transaction and a label for it.
 */
public record OpenTransactionInput(UUID id, String type, String label) implements IInput {
    public OpenTransactionInput(UUID id, String type, String label) {
        this.id = Objects.requireNonNull(id);
        this.type = Objects.requireNonNull(type);
        this.label = label;
    }
}
