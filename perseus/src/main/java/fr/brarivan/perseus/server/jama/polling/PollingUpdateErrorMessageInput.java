/*
 * Immutable input asking an editing context to report an error update for one OSLC association in
 * a project. Every component must be non-null, or NullPointerException is thrown.
 */
package fr.brarivan.perseus.server.jama.polling;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

public record PollingUpdateErrorMessageInput(UUID id, UUID associationId, String projectId) implements IInput {

    public PollingUpdateErrorMessageInput(UUID id, UUID associationId, String projectId) {
        this.id = Objects.requireNonNull(id);
        this.associationId = Objects.requireNonNull(associationId);
        this.projectId = Objects.requireNonNull(projectId);
    }
}
