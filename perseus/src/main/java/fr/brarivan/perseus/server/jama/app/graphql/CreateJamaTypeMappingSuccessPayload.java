package fr.brarivan.perseus.server.jama.app.graphql;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

/**
 * GraphQL payload returned by the mutation to create a mapping for a Jama
 * Item Type.
 *
 */
public record CreateJamaTypeMappingSuccessPayload(UUID id, UUID mappingId) implements IPayload {

    public CreateJamaTypeMappingSuccessPayload(UUID id, UUID mappingId) {
        this.id = Objects.requireNonNull(id);
        this.mappingId = Objects.requireNonNull(mappingId);
    }
}
