/*
 * Records that an account's password credentials were replaced, with a random event id, the change
 * time, the cause and the account; registered by Account.updatePasswordCredentials.
 */
package fr.brarivan.ocp.domain.boundedcontexts.account.events;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;

public record AccountResetPasswordEvent(@NotNull UUID id, @NotNull Instant createdOn, @NotNull ICause causedBy,
		@NotNull Account account) implements IAccountEvent {
}
