/*
 * Event record for a created project visibility, carrying its own id, timestamp, cause and the
 * ProjectVisibility object itself, all marked non-null.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.events;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.ProjectVisibility;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;

public record ProjectVisibilityCreatedEvent(@NotNull UUID id, @NotNull Instant createdOn, @NotNull ICause causedBy, @NotNull ProjectVisibility projectVisibility) implements IProjectVisibilityEvent {
}
