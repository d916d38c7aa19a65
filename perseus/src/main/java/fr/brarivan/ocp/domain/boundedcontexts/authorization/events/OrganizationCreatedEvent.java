package fr.brarivan.ocp.domain.boundedcontexts.authorization.events;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.Organization;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;

/**
 * Raised when an organization is created.
 */
public record OrganizationCreatedEvent(@NotNull UUID id, @NotNull Instant createdOn, @NotNull ICause causedBy, @NotNull Organization organization) implements IAuthorizationEvent {
}
