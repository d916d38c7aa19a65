package fr.brarivan.ocp.domain.boundedcontexts.account.events;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;

/**
 * Emitted when an account is created.
 *
 */
public record AccountCreatedEvent(@NotNull UUID id, @NotNull Instant createdOn, @NotNull ICause causedBy,
		@NotNull Account account) implements IAccountEvent {
}
