/*
 * Immutable record announcing a created privilege, holding the event id, its timestamp, its cause
 * and the privilege itself.
 */
package fr.brarivan.ocp.domain.boundedcontexts.license.events;

import fr.brarivan.ocp.domain.boundedcontexts.license.Privilege;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;

public record PrivilegeCreatedEvent(@NotNull UUID id, @NotNull Instant createdOn, @NotNull ICause causedBy,
		@NotNull Privilege privilege) implements ILicenseEvent {
}
