package fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.events;

import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.ExtAttachment;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.events.IDomainEvent;

/**
 * Event carrying the attachment after its title changed, with the title it had before (null when it had none).
 */
public record ExtAttachmentTitleUpdatedEvent(@NotNull UUID id, @NotNull Instant createdOn, @NotNull ICause causedBy,
        @NotNull ExtAttachment extAttachment, String oldTitle) implements IDomainEvent {

}
