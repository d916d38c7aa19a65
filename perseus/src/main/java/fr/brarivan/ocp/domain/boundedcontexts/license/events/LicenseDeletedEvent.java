/*
 * Immutable record announcing a deleted license, holding the event id, its timestamp, its cause
 * and the removed license.
 */
package fr.brarivan.ocp.domain.boundedcontexts.license.events;

import fr.brarivan.ocp.domain.boundedcontexts.license.License;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;

public record LicenseDeletedEvent(@NotNull UUID id, @NotNull Instant createdOn, @NotNull ICause causedBy,
		@NotNull License license) implements ILicenseEvent {
}
