/*
 * Domain event carrying the updated ExtAttachment plus its previous hash in oldHash, so a listener
 * can compare the old and new values; every component is annotated not null.
 */
package fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.events;

import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.ExtAttachment;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.events.IDomainEvent;

public record ExtAttachmentHashUpdatedEvent(@NotNull UUID id, @NotNull Instant createdOn, @NotNull ICause causedBy,
        @NotNull ExtAttachment extAttachment, @NotNull String oldHash) implements IDomainEvent {

}
