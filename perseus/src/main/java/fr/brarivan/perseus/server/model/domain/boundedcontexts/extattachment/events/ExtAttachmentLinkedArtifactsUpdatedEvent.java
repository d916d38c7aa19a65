/*
 * Domain event carrying an ExtAttachment together with the set of artifacts it was linked to
 * before the change.
 */
package fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.events;

import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.ExtAttachment;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.ExtAttachmentArtifact;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.Set;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.events.IDomainEvent;

/**
 * previousLinkedArtifacts holds the earlier links; comparing them with the attachment's current
 * linked artifacts shows which links were added or removed.
 */
public record ExtAttachmentLinkedArtifactsUpdatedEvent(@NotNull UUID id, @NotNull Instant createdOn,
        @NotNull ICause causedBy, @NotNull ExtAttachment extAttachment,
        @NotNull Set<ExtAttachmentArtifact> previousLinkedArtifacts) implements IDomainEvent {

}
