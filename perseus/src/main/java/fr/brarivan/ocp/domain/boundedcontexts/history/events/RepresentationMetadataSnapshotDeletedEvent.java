/*
 * Records that a representation metadata snapshot was deleted. It is a plain history event, not a
 * snapshot-created event.
 */
package fr.brarivan.ocp.domain.boundedcontexts.history.events;

import fr.brarivan.ocp.domain.boundedcontexts.history.RepresentationMetadataSnapshot;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;

public record RepresentationMetadataSnapshotDeletedEvent(@NotNull UUID id, @NotNull Instant createdOn,
        @NotNull ICause causedBy, @NotNull RepresentationMetadataSnapshot representationMetadataSnapshot)
        implements IHistoryEvent {
    /**
     * Same lookup as the created event, but declared here without an interface to override.
     */
    public String projectId() {
        return this.representationMetadataSnapshot.getProjectId();
    }
}
