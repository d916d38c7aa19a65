/*
 * Input naming the association to delete within a project.
 */
package fr.brarivan.perseus.server.oslc.api.graphql;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

public record DeleteOslcAssociationInput(UUID id, UUID associationId, String projectId) implements IInput {

    /**
     * All three components are required; any null throws NullPointerException.
     */
    public DeleteOslcAssociationInput {
        Objects.requireNonNull(id);
        Objects.requireNonNull(projectId);
        Objects.requireNonNull(associationId);
    }
}
