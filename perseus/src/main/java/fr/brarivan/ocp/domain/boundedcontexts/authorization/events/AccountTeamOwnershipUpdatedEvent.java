package fr.brarivan.ocp.domain.boundedcontexts.authorization.events;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.AccountTeamOwnership;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;

/**
 * Raised when a team owned by an account gets another owner.
 */
public record AccountTeamOwnershipUpdatedEvent(@NotNull UUID id, @NotNull Instant createdOn, @NotNull ICause causedBy, @NotNull AccountTeamOwnership accountTeamOwnership) implements IAuthorizationEvent {
}
