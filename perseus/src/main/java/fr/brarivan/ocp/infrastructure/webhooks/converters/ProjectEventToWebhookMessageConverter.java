/*
 * Maps project creation, rename and deletion events to webhook Messages, and any other event to an
 * empty result. Each event-specific overload first snapshots the event's project into a
 * ProjectWebhookMessage. It then wraps that snapshot in a typed payload carrying the event's
 * createdOn time. Finally it places the payload in a Message with a fresh random UUID, the shared
 * FROM source and the payload class's simple name as the type, e.g. "ProjectCreatedMessage".
 */
package fr.brarivan.ocp.infrastructure.webhooks.converters;

import fr.brarivan.ocp.webhooks.Message;
import fr.brarivan.ocp.webhooks.project.ProjectCreatedMessage;
import fr.brarivan.ocp.webhooks.project.ProjectDeletedMessage;
import fr.brarivan.ocp.webhooks.project.ProjectModifiedMessage;
import fr.brarivan.ocp.webhooks.project.ProjectWebhookMessage;

import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.web.domain.boundedcontexts.project.Nature;
import org.eclipse.sirius.web.domain.boundedcontexts.project.Project;
import org.eclipse.sirius.web.domain.boundedcontexts.project.events.ProjectCreatedEvent;
import org.eclipse.sirius.web.domain.boundedcontexts.project.events.ProjectDeletedEvent;
import org.eclipse.sirius.web.domain.boundedcontexts.project.events.ProjectNameUpdatedEvent;
import org.eclipse.sirius.web.domain.events.IDomainEvent;
import org.springframework.stereotype.Service;

@Service
public class ProjectEventToWebhookMessageConverter implements IDomainEventToWebhookMessageConverter {

    @Override
    public Optional<Message> convert(IDomainEvent event) {
        // Unmatched events keep this empty value, so a caller can offer any event to every
        // converter.
        Optional<Message> result = Optional.empty();

        if (event instanceof ProjectCreatedEvent projectCreatedEvent) {
            result = this.toWebhookMessage(projectCreatedEvent);
        } else if (event instanceof ProjectNameUpdatedEvent projectModifiedEvent) {
            result = this.toWebhookMessage(projectModifiedEvent);
        } else if (event instanceof ProjectDeletedEvent projectDeletedEvent) {
            result = this.toWebhookMessage(projectDeletedEvent);
        }

        return result;
    }

    private Optional<Message> toWebhookMessage(ProjectCreatedEvent event) {
        // The project helper always returns a present Optional, so map always yields a Message
        // here.
        return this.toWebhookMessage(event.project())
                .map(project -> new Message(UUID.randomUUID(), FROM, ProjectCreatedMessage.class.getSimpleName(), new ProjectCreatedMessage(event.createdOn(), project)));
    }

    private Optional<Message> toWebhookMessage(ProjectNameUpdatedEvent event) {
        return this.toWebhookMessage(event.project())
                .map(project -> new Message(UUID.randomUUID(), FROM, ProjectModifiedMessage.class.getSimpleName(), new ProjectModifiedMessage(event.createdOn(), project)));
    }

    private Optional<Message> toWebhookMessage(ProjectDeletedEvent event) {
        return this.toWebhookMessage(event.project())
                .map(project -> new Message(UUID.randomUUID(), FROM, ProjectDeletedMessage.class.getSimpleName(), new ProjectDeletedMessage(event.createdOn(), project)));
    }

    private Optional<ProjectWebhookMessage> toWebhookMessage(Project project) {
        // Natures are flattened to the list of their names, and both the creation and
        // last-modification times of the project itself are carried alongside the event time.
        return Optional.of(new ProjectWebhookMessage(project.getId(), project.getName(), project.getNatures().stream().map(Nature::name).toList(), project.getCreatedOn(), project.getLastModifiedOn()));
    }
}
