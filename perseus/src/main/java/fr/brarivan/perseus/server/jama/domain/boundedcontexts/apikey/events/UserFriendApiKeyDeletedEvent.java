/*
 * Immutable domain event that carries a UserFriendApiKey together with an event id, a creation
 * instant and the cause that triggered it.
 */
package fr.brarivan.perseus.server.jama.domain.boundedcontexts.apikey.events;

import fr.brarivan.perseus.server.jama.domain.boundedcontexts.apikey.UserFriendApiKey;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.events.IDomainEvent;

public record UserFriendApiKeyDeletedEvent(@NotNull UUID id, @NotNull Instant createdOn, @NotNull ICause causedBy,
		@NotNull UserFriendApiKey userFriendApiKey) implements IDomainEvent {

}
