/*
 * Domain event record registered by UserFriendPAT.dispose, shaped like the created event. Its
 * createdOn component holds the instant the deletion event was made, not the token's creation
 * time.
 */
package fr.brarivan.perseus.server.polarion.domain.boundedcontexts.pat.events;

import fr.brarivan.perseus.server.polarion.domain.boundedcontexts.pat.UserFriendPAT;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.events.IDomainEvent;

public record UserFriendPATDeletedEvent(
    @NotNull UUID id,
    @NotNull Instant createdOn,
    @NotNull ICause causedBy,
    @NotNull UserFriendPAT userFriendPAT) implements IDomainEvent {
}
