package fr.brarivan.ocp.domain.boundedcontexts.authorization.events;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.ProjectOwnership;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;

/**
 * Raised when the ownership of a project by an account is deleted.
 */
public record ProjectOwnershipDeletedEvent(@NotNull UUID id, @NotNull Instant createdOn, @NotNull ICause causedBy, @NotNull ProjectOwnership projectOwnership) implements IProjectOwnershipEvent {
}
