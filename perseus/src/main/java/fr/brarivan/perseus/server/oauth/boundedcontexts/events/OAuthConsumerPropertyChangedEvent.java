/*
 * Immutable domain event recording a change to one OAuth consumer property; the property is named
 * by a free-form String, not an enum, alongside the consumer.
 */
package fr.brarivan.perseus.server.oauth.boundedcontexts.events;

import fr.brarivan.perseus.server.oauth.boundedcontexts.OAuthConsumer;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.events.IDomainEvent;

public record OAuthConsumerPropertyChangedEvent(
        @NotNull UUID id,
        @NotNull Instant createdOn,
        @NotNull ICause causedBy,
        @NotNull String property,
        @NotNull OAuthConsumer consumer)
        implements IDomainEvent {

}
