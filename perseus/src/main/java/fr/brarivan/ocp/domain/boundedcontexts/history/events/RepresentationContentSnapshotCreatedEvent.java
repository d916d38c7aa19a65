/*
 * Records that a representation content snapshot was created. It carries the snapshot with the
 * event id, creation time and cause.
 */
package fr.brarivan.ocp.domain.boundedcontexts.history.events;

import fr.brarivan.ocp.domain.boundedcontexts.history.RepresentationContentSnapshot;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;

public record RepresentationContentSnapshotCreatedEvent(@NotNull UUID id, @NotNull Instant createdOn,
        @NotNull ICause causedBy, @NotNull RepresentationContentSnapshot representationContentSnapshot)
        implements ISnapshotCreatedEvent {

    @Override
    public String projectId() {
        // Takes the project id held directly on the snapshot, with no lookup through a project
        // object.
        return this.representationContentSnapshot.getProjectId();
    }

}
