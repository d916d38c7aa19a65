/*
 * Records an added OAuth2 metadata entry, with a random event id, the change time, the cause and
 * the account; registered by Account.addOAuth2Metadata on every call.
 */
package fr.brarivan.ocp.domain.boundedcontexts.account.events;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;

public record AccountOAuth2MetadataUpdatedEvent(@NotNull UUID id, @NotNull Instant createdOn, @NotNull ICause causedBy,
		@NotNull Account account) implements IAccountEvent {
}
