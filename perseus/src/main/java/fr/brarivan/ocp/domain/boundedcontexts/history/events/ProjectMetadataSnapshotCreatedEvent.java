/*
 * Records that a project metadata snapshot was created. It carries the snapshot itself along with
 * the event id, creation time and cause.
 */
package fr.brarivan.ocp.domain.boundedcontexts.history.events;

import fr.brarivan.ocp.domain.boundedcontexts.history.ProjectMetadataSnapshot;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;

public record ProjectMetadataSnapshotCreatedEvent(@NotNull UUID id, @NotNull Instant createdOn, @NotNull ICause causedBy,
        @NotNull ProjectMetadataSnapshot projectMetadataSnapshot) implements ISnapshotCreatedEvent {

    @Override
    public String projectId() {
        // Read from the snapshot's project on each call rather than stored, so it follows the
        // snapshot.
        return this.projectMetadataSnapshot.getProject().getId();
    }
}
