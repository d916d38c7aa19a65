package fr.brarivan.ocp.domain.boundedcontexts.authorization.events;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.OrganizationTeamOwnership;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;

/**
 * Raised when an organization becomes the owner of a team.
 */
public record OrganizationTeamOwnershipCreatedEvent(@NotNull UUID id, @NotNull Instant createdOn, @NotNull ICause causedBy, @NotNull OrganizationTeamOwnership organizationTeamOwnership) implements IAuthorizationEvent {
}
