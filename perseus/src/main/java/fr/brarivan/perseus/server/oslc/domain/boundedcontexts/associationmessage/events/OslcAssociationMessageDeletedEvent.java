/*
 * Immutable domain event reporting that an association message was deleted, with the same fields
 * as the creation event, including the removed message.
 */
package fr.brarivan.perseus.server.oslc.domain.boundedcontexts.associationmessage.events;

import fr.brarivan.perseus.server.oslc.domain.boundedcontexts.associationmessage.OslcAssociationMessage;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.events.IDomainEvent;

public record OslcAssociationMessageDeletedEvent(
        @NotNull UUID id,
        @NotNull Instant createdOn,
        @NotNull ICause causedBy,
        @NotNull OslcAssociationMessage associationMessage
) implements IDomainEvent { }
