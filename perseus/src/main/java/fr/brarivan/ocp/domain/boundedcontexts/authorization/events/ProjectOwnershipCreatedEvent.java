/*
 * Event record for a created project ownership, carrying its own id, timestamp, cause and the
 * ProjectOwnership object itself, all marked non-null.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.events;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.ProjectOwnership;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;

public record ProjectOwnershipCreatedEvent(@NotNull UUID id, @NotNull Instant createdOn, @NotNull ICause causedBy, @NotNull ProjectOwnership projectOwnership) implements IProjectOwnershipEvent {
}
