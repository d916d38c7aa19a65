/*
 * Immutable domain event recording that an OAuth friend was deleted, keeping the whole friend so
 * listeners can still read it after removal.
 */
package fr.brarivan.perseus.server.oauth.boundedcontexts.events;

import fr.brarivan.perseus.server.oauth.boundedcontexts.OAuthFriend;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.events.IDomainEvent;

public record OAuthFriendDeletedEvent(
        @NotNull UUID id,
        @NotNull Instant createdOn,
        @NotNull ICause causedBy,
        @NotNull OAuthFriend friend)
        implements IDomainEvent {

}
