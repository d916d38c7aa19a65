package fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.events;

import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.ExtAttachment;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.events.IDomainEvent;

/**
 * The event triggered when an attachment was deleted.
 */
public record ExtAttachmentDeletedEvent(@NotNull UUID id, @NotNull Instant createdOn, @NotNull ICause causedBy,
        @NotNull ExtAttachment extAttachment) implements IDomainEvent {

}
