/*
 * Maps project visibility creation and update events to webhook Messages; any other event gives an
 * empty result. Each overload snapshots the visibility into a ProjectVisibilityWebhookMessage
 * holding its id, private flag and timestamps. It then wraps the snapshot in a typed payload with
 * the event's createdOn and a Message with a random UUID, the FROM source and the payload class
 * name.
 */
package fr.brarivan.ocp.infrastructure.webhooks.converters;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.ProjectVisibility;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.events.ProjectVisibilityCreatedEvent;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.events.ProjectVisibilityUpdatedEvent;
import fr.brarivan.ocp.webhooks.Message;
import fr.brarivan.ocp.webhooks.projectvisibility.ProjectVisibilityCreatedMessage;
import fr.brarivan.ocp.webhooks.projectvisibility.ProjectVisibilityUpdatedMessage;
import fr.brarivan.ocp.webhooks.projectvisibility.ProjectVisibilityWebhookMessage;

import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.web.domain.events.IDomainEvent;
import org.springframework.stereotype.Service;

@Service
public class ProjectVisibilityEventToWebhookMessageConverter implements IDomainEventToWebhookMessageConverter {

    @Override
    public Optional<Message> convert(IDomainEvent event) {
        // Unmatched events, including any not listed below, return empty.
        Optional<Message> result = Optional.empty();

        if (event instanceof ProjectVisibilityCreatedEvent projectVisibilityCreatedEvent) {
            result = this.toWebhookMessage(projectVisibilityCreatedEvent);
        } else if (event instanceof ProjectVisibilityUpdatedEvent projectVisibilityUpdatedEvent) {
            result = this.toWebhookMessage(projectVisibilityUpdatedEvent);
        }

        return result;
    }

    private Optional<Message> toWebhookMessage(ProjectVisibilityCreatedEvent event) {
        // The helper always returns a present Optional, so map always produces a Message.
        return this.toWebhookMessage(event.projectVisibility())
                .map(projectVisibility -> new Message(UUID.randomUUID(), FROM, ProjectVisibilityCreatedMessage.class.getSimpleName(), new ProjectVisibilityCreatedMessage(event.createdOn(), projectVisibility)));
    }

    private Optional<Message> toWebhookMessage(ProjectVisibilityUpdatedEvent event) {
        return this.toWebhookMessage(event.projectVisibility())
                .map(projectVisibility -> new Message(UUID.randomUUID(), FROM, ProjectVisibilityUpdatedMessage.class.getSimpleName(), new ProjectVisibilityUpdatedMessage(event.createdOn(), projectVisibility)));
    }

    private Optional<ProjectVisibilityWebhookMessage> toWebhookMessage(ProjectVisibility projectVisibility) {
        // Visibility is sent as the single boolean from isPrivate.
        return Optional.of(new ProjectVisibilityWebhookMessage(projectVisibility.getId(), projectVisibility.isPrivate(), projectVisibility.getCreatedOn(), projectVisibility.getLastModifiedOn()));
    }
}
