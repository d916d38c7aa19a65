/*
 * Records that a representation metadata snapshot was created. It carries the snapshot with the
 * event id, creation time and cause.
 */
package fr.brarivan.ocp.domain.boundedcontexts.history.events;

import fr.brarivan.ocp.domain.boundedcontexts.history.RepresentationMetadataSnapshot;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;

public record RepresentationMetadataSnapshotCreatedEvent(@NotNull UUID id, @NotNull Instant createdOn,
        @NotNull ICause causedBy, @NotNull RepresentationMetadataSnapshot representationMetadataSnapshot)
        implements ISnapshotCreatedEvent {

    @Override
    public String projectId() {
        // Returns the project id stored on the snapshot itself rather than one derived from a
        // project object.
        return this.representationMetadataSnapshot.getProjectId();
    }

}
