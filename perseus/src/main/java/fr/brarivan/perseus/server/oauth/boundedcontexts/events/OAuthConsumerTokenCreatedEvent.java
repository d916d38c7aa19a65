/*
 * Immutable domain event recording that an OAuth consumer token was created, carrying the event
 * id, creation instant, triggering cause and the token itself.
 */
package fr.brarivan.perseus.server.oauth.boundedcontexts.events;

import fr.brarivan.perseus.server.oauth.boundedcontexts.OAuthConsumerToken;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.events.IDomainEvent;

public record OAuthConsumerTokenCreatedEvent(
        @NotNull UUID id,
        @NotNull Instant createdOn,
        @NotNull ICause causedBy,
        @NotNull OAuthConsumerToken consumerToken)
        implements IDomainEvent {

}
