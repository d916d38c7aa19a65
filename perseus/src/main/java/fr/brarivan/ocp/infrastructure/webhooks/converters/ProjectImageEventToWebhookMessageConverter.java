/*
 * Maps project image creation, deletion and label update events to webhook Messages, and any other
 * event to an empty result. Each event overload snapshots the event's image into a
 * ProjectImageWebhookMessage and wraps it in a typed payload stamped with the event's createdOn.
 * That payload goes into a Message with a new random UUID, the shared FROM source and the payload
 * class's simple name as its type. The overloads differ only in which payload class they build.
 */
package fr.brarivan.ocp.infrastructure.webhooks.converters;

import fr.brarivan.ocp.webhooks.Message;
import fr.brarivan.ocp.webhooks.projectimage.ProjectImageCreatedMessage;
import fr.brarivan.ocp.webhooks.projectimage.ProjectImageDeletedMessage;
import fr.brarivan.ocp.webhooks.projectimage.ProjectImageLabelUpdatedMessage;
import fr.brarivan.ocp.webhooks.projectimage.ProjectImageWebhookMessage;

import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.web.domain.boundedcontexts.projectimage.ProjectImage;
import org.eclipse.sirius.web.domain.boundedcontexts.projectimage.event.ProjectImageCreatedEvent;
import org.eclipse.sirius.web.domain.boundedcontexts.projectimage.event.ProjectImageDeletedEvent;
import org.eclipse.sirius.web.domain.boundedcontexts.projectimage.event.ProjectImageLabelUpdatedEvent;
import org.eclipse.sirius.web.domain.events.IDomainEvent;
import org.springframework.stereotype.Service;

@Service
public class ProjectImageEventToWebhookMessageConverter implements IDomainEventToWebhookMessageConverter {

    @Override
    public Optional<Message> convert(IDomainEvent event) {
        // Stays empty for events this converter does not handle.
        Optional<Message> result = Optional.empty();

        if (event instanceof ProjectImageCreatedEvent projectImageCreatedEvent) {
            result = this.toWebhookMessage(projectImageCreatedEvent);
        } else if (event instanceof ProjectImageDeletedEvent projectImageDeletedEvent) {
            result = this.toWebhookMessage(projectImageDeletedEvent);
        } else if (event instanceof ProjectImageLabelUpdatedEvent projectImageLabelUpdatedEvent) {
            result = this.toWebhookMessage(projectImageLabelUpdatedEvent);
        }

        return result;
    }

    private Optional<Message> toWebhookMessage(ProjectImageCreatedEvent event) {
        // The image helper always returns a present Optional, so every matched event produces a
        // Message.
        return this.toWebhookMessage(event.projectImage())
                .map(projectImage -> new Message(UUID.randomUUID(), FROM, ProjectImageCreatedMessage.class.getSimpleName(), new ProjectImageCreatedMessage(event.createdOn(), projectImage)));
    }

    private Optional<Message> toWebhookMessage(ProjectImageDeletedEvent event) {
        // A deletion still sends the full image snapshot taken from the event, not just its id.
        return this.toWebhookMessage(event.projectImage())
                .map(projectImage -> new Message(UUID.randomUUID(), FROM, ProjectImageDeletedMessage.class.getSimpleName(), new ProjectImageDeletedMessage(event.createdOn(), projectImage)));
    }

    private Optional<Message> toWebhookMessage(ProjectImageLabelUpdatedEvent event) {
        // The label update keeps its specific type name, ProjectImageLabelUpdatedMessage.
        return this.toWebhookMessage(event.projectImage())
                .map(projectImage -> new Message(UUID.randomUUID(), FROM, ProjectImageLabelUpdatedMessage.class.getSimpleName(), new ProjectImageLabelUpdatedMessage(event.createdOn(), projectImage)));
    }

    private Optional<ProjectImageWebhookMessage> toWebhookMessage(ProjectImage projectImage) {
        // The image content itself is copied into the snapshot next to its content type, so the
        // payload size grows with the image.
        return Optional.of(new ProjectImageWebhookMessage(projectImage.getId(), projectImage.getLabel(), projectImage.getContentType(), projectImage.getContent(), projectImage.getCreatedOn(), projectImage.getLastModifiedOn()));
    }
}
