/*
 * Event record for a created project role, carrying its own id, timestamp, cause and the
 * ProjectRole object itself, all marked non-null.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.events;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.ProjectRole;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;

public record ProjectRoleCreatedEvent(@NotNull UUID id, @NotNull Instant createdOn, @NotNull ICause causedBy, @NotNull ProjectRole projectRole) implements IProjectRoleEvent {
}
