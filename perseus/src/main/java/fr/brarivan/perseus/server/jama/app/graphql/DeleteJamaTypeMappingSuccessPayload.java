package fr.brarivan.perseus.server.jama.app.graphql;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

/**
 * GraphQL payload returned by the mutation to delete a mapping for a Jama
 * Item Type.
 *
 */
public record DeleteJamaTypeMappingSuccessPayload(UUID id) implements IPayload {

    public DeleteJamaTypeMappingSuccessPayload(UUID id) {
        this.id = Objects.requireNonNull(id);
    }
}
