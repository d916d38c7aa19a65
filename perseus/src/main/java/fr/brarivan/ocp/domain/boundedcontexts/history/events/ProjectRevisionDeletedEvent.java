/*
 * Records that a project revision was deleted, carrying that revision with the event id, creation
 * time and cause. It adds no behavior.
 */
package fr.brarivan.ocp.domain.boundedcontexts.history.events;

import fr.brarivan.ocp.domain.boundedcontexts.history.ProjectRevision;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;

public record ProjectRevisionDeletedEvent(@NotNull UUID id, @NotNull Instant createdOn, @NotNull ICause causedBy,
        @NotNull ProjectRevision projectRevision) implements IHistoryEvent {
}
