/*
 * Domain event with an id, creation instant, cause and the affected ExtAttachment; it keeps no
 * previous value, so listeners read the current state from the attachment itself.
 */
package fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.events;

import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.ExtAttachment;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.events.IDomainEvent;

public record ExtAttachmentIsSyncedUpdatedEvent(@NotNull UUID id, @NotNull Instant createdOn, @NotNull ICause causedBy,
        @NotNull ExtAttachment extAttachment) implements IDomainEvent {

}
