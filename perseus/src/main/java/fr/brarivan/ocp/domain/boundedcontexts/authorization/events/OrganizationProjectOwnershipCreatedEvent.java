package fr.brarivan.ocp.domain.boundedcontexts.authorization.events;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.OrganizationProjectOwnership;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;

/**
 * Raised when an organization becomes the owner of a project.
 */
public record OrganizationProjectOwnershipCreatedEvent(@NotNull UUID id, @NotNull Instant createdOn, @NotNull ICause causedBy, @NotNull OrganizationProjectOwnership organizationProjectOwnership) implements IAuthorizationEvent {
}
