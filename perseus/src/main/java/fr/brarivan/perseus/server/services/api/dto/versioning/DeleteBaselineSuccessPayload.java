package fr.brarivan.perseus.server.services.api.dto.versioning;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

/**
 * The delete baseline response.
 * 
 *
 * @param id the UUID of DeleteBaselineSuccessPayload.
 */
public record DeleteBaselineSuccessPayload(UUID id) implements IPayload {

    /**
     * Constructor with non null checks on parameters.
     * 
     * @param id the UUID of DeleteBaselineSuccessPayload.
     */
    public DeleteBaselineSuccessPayload(UUID id) {
        // A payload is rejected if its id is null.
        this.id = Objects.requireNonNull(id);
    }

}
