/*
 * Immutable domain event reporting that an association message was created, typed as a Sirius Web
 * IDomainEvent.
 */
package fr.brarivan.perseus.server.oslc.domain.boundedcontexts.associationmessage.events;

import fr.brarivan.perseus.server.oslc.domain.boundedcontexts.associationmessage.OslcAssociationMessage;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.events.IDomainEvent;

public record OslcAssociationMessageCreatedEvent(
        @NotNull UUID id,
        @NotNull Instant createdOn,
        @NotNull ICause causedBy,
        @NotNull OslcAssociationMessage associationMessage
) implements IDomainEvent { }
