/*
 * Success result of a GraphQL request that lists the Jama types found, paired with an id.
 */
package fr.brarivan.perseus.server.jama.app.graphql;

import fr.brarivan.perseus.server.jama.dto.JamaTypeDTO;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

/**
 * Payload listing the available Jama types.
 *
 */
public record AvailableJamaTypesSuccessPayload(UUID id, List<JamaTypeDTO> types) implements IPayload {

    public AvailableJamaTypesSuccessPayload(UUID id, List<JamaTypeDTO> types) {
        this.id = Objects.requireNonNull(id);
        // Null is rejected but an empty list is accepted; the list is stored as given.
        this.types = Objects.requireNonNull(types);
    }
}
