/*
 * Immutable record announcing a token assignment, holding the event id, its timestamp, its cause
 * and the assigned token.
 */
package fr.brarivan.ocp.domain.boundedcontexts.license.events;

import fr.brarivan.ocp.domain.boundedcontexts.license.Token;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;

public record TokenAssignedEvent(@NotNull UUID id, @NotNull Instant createdOn, @NotNull ICause causedBy,
		@NotNull Token token) implements ILicenseEvent {
}
