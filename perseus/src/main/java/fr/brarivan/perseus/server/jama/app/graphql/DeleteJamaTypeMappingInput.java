package fr.brarivan.perseus.server.jama.app.graphql;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

/**
 * GraphQL input bean for the deletion of a Jama Type mapping.
 *
 */
public record DeleteJamaTypeMappingInput(UUID id, UUID mappingId) implements IInput {

    public DeleteJamaTypeMappingInput(UUID id, UUID mappingId) {
        this.id = Objects.requireNonNull(id);
        this.mappingId = Objects.requireNonNull(mappingId);
    }
}
