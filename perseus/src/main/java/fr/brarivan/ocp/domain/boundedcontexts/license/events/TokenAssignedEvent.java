package fr.brarivan.ocp.domain.boundedcontexts.license.events;

import fr.brarivan.ocp.domain.boundedcontexts.license.Token;
import fr.brarivan.ocp.domain.boundedcontexts.license.TokenAssignment;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;

/**
 * Token assigned to a user.
 *
 */
public record TokenAssignedEvent(@NotNull UUID id, @NotNull Instant createdOn, @NotNull ICause causedBy, @NotNull Token token, @NotNull TokenAssignment tokenAssignment) implements ILicenseEvent {
}
