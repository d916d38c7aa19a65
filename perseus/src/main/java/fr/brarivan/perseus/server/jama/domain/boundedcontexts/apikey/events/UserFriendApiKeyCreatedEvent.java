/*
 * Domain event for a newly built user friend API key, holding an event id, the creation instant,
 * the cause and the aggregate; the @NotNull marks are not enforced by the record itself.
 */
package fr.brarivan.perseus.server.jama.domain.boundedcontexts.apikey.events;

import fr.brarivan.perseus.server.jama.domain.boundedcontexts.apikey.UserFriendApiKey;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.events.IDomainEvent;

public record UserFriendApiKeyCreatedEvent(@NotNull UUID id, @NotNull Instant createdOn, @NotNull ICause causedBy,
        @NotNull UserFriendApiKey userFriendApiKey) implements IDomainEvent {

}
