/*
 * Records that a project metadata snapshot was deleted. It is a plain history event, not a
 * snapshot-created event.
 */
package fr.brarivan.ocp.domain.boundedcontexts.history.events;

import fr.brarivan.ocp.domain.boundedcontexts.history.ProjectMetadataSnapshot;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;

public record ProjectMetadataSnapshotDeletedEvent(@NotNull UUID id, @NotNull Instant createdOn,
        @NotNull ICause causedBy, @NotNull ProjectMetadataSnapshot projectMetadataSnapshot) implements IHistoryEvent {

    /**
     * Not an interface override. It uses the same project lookup as the created event.
     */
    public String projectId() {
        return this.projectMetadataSnapshot.getProject().getId();
    }
}
