/*
 * Domain event record for a UserFriendPAT made by the builder, holding its own id, the creation
 * instant, the cause and the aggregate. The @NotNull marks apply only when a validator runs.
 */
package fr.brarivan.perseus.server.polarion.domain.boundedcontexts.pat.events;

import fr.brarivan.perseus.server.polarion.domain.boundedcontexts.pat.UserFriendPAT;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.events.IDomainEvent;

public record UserFriendPATCreatedEvent(
    @NotNull UUID id,
    @NotNull Instant createdOn,
    @NotNull ICause causedBy,
    @NotNull UserFriendPAT userFriendPAT) implements IDomainEvent {
}
