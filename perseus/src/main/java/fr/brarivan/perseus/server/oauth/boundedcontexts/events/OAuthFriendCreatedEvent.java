/*
 * Immutable domain event recording that an OAuth friend was created, bundling the event id,
 * creation instant, triggering cause and the friend itself.
 */
package fr.brarivan.perseus.server.oauth.boundedcontexts.events;

import fr.brarivan.perseus.server.oauth.boundedcontexts.OAuthFriend;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.events.IDomainEvent;

public record OAuthFriendCreatedEvent(
        @NotNull UUID id,
        @NotNull Instant createdOn,
        @NotNull ICause causedBy,
        @NotNull OAuthFriend friend)
        implements IDomainEvent {

}
