/*
 * Records that a semantic data snapshot was created. It carries the snapshot with the event id,
 * creation time and cause.
 */
package fr.brarivan.ocp.domain.boundedcontexts.history.events;

import fr.brarivan.ocp.domain.boundedcontexts.history.SemanticDataSnapshot;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;

public record SemanticDataSnapshotCreatedEvent(@NotNull UUID id, @NotNull Instant createdOn, @NotNull ICause causedBy,
        @NotNull SemanticDataSnapshot semanticDataSnapshot) implements ISnapshotCreatedEvent {

    @Override
    public String projectId() {
        // Delegates to the snapshot's own stored project id.
        return semanticDataSnapshot.getProjectId();
    }
}
