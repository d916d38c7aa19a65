/*
 * Records that a representation content snapshot was deleted. It is a plain history event, not a
 * snapshot-created event.
 */
package fr.brarivan.ocp.domain.boundedcontexts.history.events;

import fr.brarivan.ocp.domain.boundedcontexts.history.RepresentationContentSnapshot;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;

public record RepresentationContentSnapshotDeletedEvent(@NotNull UUID id, @NotNull Instant createdOn,
        @NotNull ICause causedBy, @NotNull RepresentationContentSnapshot representationContentSnapshot)
        implements IHistoryEvent {
    /**
     * Mirrors the created event's accessor without overriding an interface method.
     */
    public String projectId() {
        return this.representationContentSnapshot.getProjectId();
    }
}
