/*
 * Event record for a permission change on a role, carrying its own id, timestamp, cause and the
 * Role object itself.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.events;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.Role;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;

public record RolePermissionUpdatedEvent(@NotNull UUID id, @NotNull Instant createdOn, @NotNull ICause causedBy, @NotNull Role role) implements IRoleEvent {
}
