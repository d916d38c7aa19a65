package fr.brarivan.perseus.server.oslc.api;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

/**
 * OSLC Association Messages GraphQL DTO.
 *
 * @param id            the ID of the request
 * @param associationId the ID of the OSLC association
 * @param projectId     the ID of the project
 */
public record OslcAssociationMessageInput(
        UUID id,
        UUID associationId,
        String projectId) implements IInput {
    /**
     * All three IDs are required; a missing one fails at construction rather than during handling.
     */
    public OslcAssociationMessageInput(UUID id, UUID associationId, String projectId) {
        this.id = Objects.requireNonNull(id);
        this.associationId = Objects.requireNonNull(associationId);
        this.projectId = Objects.requireNonNull(projectId);
    }
}
