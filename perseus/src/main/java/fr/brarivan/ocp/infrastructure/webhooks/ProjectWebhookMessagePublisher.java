/*
 * Sends domain events about projects, project images, project visibility, representations and
 * semantic data to the webhook URLs registered for the affected project. Each listener resolves
 * the project id from the event and turns the event into a Message with the first converter that
 * accepts it. It then passes the project's webhook URLs and the message to the broadcast service.
 * Representation and semantic data events do not carry a project id, so they are first reduced to
 * a semantic data reference, which the project semantic data search service maps to its owning
 * project. An event that yields no project id or no message is dropped without any webhook call.
 */
package fr.brarivan.ocp.infrastructure.webhooks;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.events.IProjectVisibilityEvent;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.events.ProjectVisibilityCreatedEvent;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.events.ProjectVisibilityUpdatedEvent;
import fr.brarivan.ocp.domain.boundedcontexts.webhook.ProjectWebhook;
import fr.brarivan.ocp.domain.boundedcontexts.webhook.services.api.IProjectWebhookSearchService;
import fr.brarivan.ocp.infrastructure.webhooks.converters.IDomainEventToWebhookMessageConverter;
import fr.brarivan.ocp.webhooks.Message;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.web.domain.boundedcontexts.project.events.IProjectEvent;
import org.eclipse.sirius.web.domain.boundedcontexts.project.events.ProjectCreatedEvent;
import org.eclipse.sirius.web.domain.boundedcontexts.project.events.ProjectDeletedEvent;
import org.eclipse.sirius.web.domain.boundedcontexts.project.events.ProjectNameUpdatedEvent;
import org.eclipse.sirius.web.domain.boundedcontexts.projectimage.event.IProjectImageEvent;
import org.eclipse.sirius.web.domain.boundedcontexts.projectimage.event.ProjectImageCreatedEvent;
import org.eclipse.sirius.web.domain.boundedcontexts.projectimage.event.ProjectImageDeletedEvent;
import org.eclipse.sirius.web.domain.boundedcontexts.projectimage.event.ProjectImageLabelUpdatedEvent;
import org.eclipse.sirius.web.domain.boundedcontexts.projectsemanticdata.ProjectSemanticData;
import org.eclipse.sirius.web.domain.boundedcontexts.projectsemanticdata.services.api.IProjectSemanticDataSearchService;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.events.IRepresentationDataEvent;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.events.RepresentationContentCreatedEvent;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.events.RepresentationContentUpdatedEvent;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.events.RepresentationMetadataCreatedEvent;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.events.RepresentationMetadataDeletedEvent;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.events.RepresentationMetadataUpdatedEvent;
import org.eclipse.sirius.web.domain.boundedcontexts.semanticdata.SemanticData;
import org.eclipse.sirius.web.domain.boundedcontexts.semanticdata.events.ISemanticDataEvent;
import org.eclipse.sirius.web.domain.boundedcontexts.semanticdata.events.SemanticDataCreatedEvent;
import org.eclipse.sirius.web.domain.boundedcontexts.semanticdata.events.SemanticDataDeletedEvent;
import org.eclipse.sirius.web.domain.boundedcontexts.semanticdata.events.SemanticDataUpdatedEvent;
import org.eclipse.sirius.web.domain.events.IDomainEvent;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * Sends webhook messages for project-related events.
 *
 */
@Service
public class ProjectWebhookMessagePublisher {
    /**
     * Tried in list order; the first converter whose convert returns a non-empty Optional supplies
     * the message.
     */
    private final List<IDomainEventToWebhookMessageConverter> domainEventToMessageConverters;

    private final IProjectWebhookSearchService projectWebhookSearchService;

    /**
     * Receives the full URL list of a project together with one message per event.
     */
    private final IWebhookEventBroadcastService webhookEventBroadcastService;

    /**
     * Maps a semantic data id to the project that owns it; only the representation and semantic
     * data listeners use it.
     */
    private final IProjectSemanticDataSearchService projectSemanticDataSearchService;

    public ProjectWebhookMessagePublisher(List<IDomainEventToWebhookMessageConverter> domainEventToMessageConverters, IProjectWebhookSearchService projectWebhookSearchService,
            IWebhookEventBroadcastService webhookEventBroadcastService, IProjectSemanticDataSearchService projectSemanticDataSearchService) {

        this.domainEventToMessageConverters = Objects.requireNonNull(domainEventToMessageConverters);
        this.projectWebhookSearchService = Objects.requireNonNull(projectWebhookSearchService);
        this.webhookEventBroadcastService = Objects.requireNonNull(webhookEventBroadcastService);
        this.projectSemanticDataSearchService = Objects.requireNonNull(projectSemanticDataSearchService);
    }

    /**
     * Because the stream is lazy, findFirst stops at the first converter that produces a message,
     * and later converters are not asked. If no converter matches, the result is empty and the
     * calling listener sends nothing.
     */
    private Optional<Message> toMessage(IDomainEvent event) {
        return this.domainEventToMessageConverters.stream()
                .flatMap(converter -> converter.convert(event).stream())
                .findFirst();
    }

    /**
     * With its default phase, the listener runs only after the publishing transaction commits, so
     * changes that roll back send no webhook. REQUIRES_NEW gives the webhook lookup its own
     * read-only transaction, because the publishing transaction has already completed by then.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW, readOnly = true)
    @TransactionalEventListener
    public void onProjectEvent(IProjectEvent event) {
        Optional<String> optionalProjectId = this.toProjectId(event);
        // Both values are computed before the check, so toMessage runs even for event types that
        // give no project id.
        Optional<Message> optionalMessage = this.toMessage(event);

        if (optionalProjectId.isPresent() && optionalMessage.isPresent()) {
            String projectId = optionalProjectId.get();
            Message message = optionalMessage.get();

            // Every webhook registered on the project receives the same message. With no webhooks
            // the list is empty and is still passed to broadcastEvent.
            List<String> urls = this.projectWebhookSearchService.findAll(projectId).stream()
                    .map(ProjectWebhook::getUrl)
                    .toList();

            this.webhookEventBroadcastService.broadcastEvent(urls, message);
        }
    }

    /**
     * Finds the project in three steps: from the event to its semantic data reference, from the
     * reference to its ProjectSemanticData link, and from the link to the project id. An empty
     * result at any step drops the event, for example a representation event type that
     * toSemanticData does not handle, or semantic data linked to no project.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW, readOnly = true)
    @TransactionalEventListener
    public void onRepresentationEvent(IRepresentationDataEvent event) {
        Optional<String> optionalProjectId = this.toSemanticData(event)
                .flatMap(this.projectSemanticDataSearchService::findBySemanticDataId)
                .map(ProjectSemanticData::getProject)
                .map(AggregateReference::getId);
        Optional<Message> optionalMessage = this.toMessage(event);

        if (optionalProjectId.isPresent() && optionalMessage.isPresent()) {
            String projectId = optionalProjectId.get();
            Message message = optionalMessage.get();

            List<String> urls = this.projectWebhookSearchService.findAll(projectId).stream()
                    .map(ProjectWebhook::getUrl)
                    .toList();

            this.webhookEventBroadcastService.broadcastEvent(urls, message);
        }
    }

    /**
     * Uses the same three-step project lookup as the representation listener, but builds the
     * semantic data reference from the id of the entity the event carries.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW, readOnly = true)
    @TransactionalEventListener
    public void onSemanticDataEvent(ISemanticDataEvent event) {
        Optional<String> optionalProjectId = this.toSemanticData(event)
                .flatMap(this.projectSemanticDataSearchService::findBySemanticDataId)
                .map(ProjectSemanticData::getProject)
                .map(AggregateReference::getId);
        Optional<Message> optionalMessage = this.toMessage(event);

        if (optionalProjectId.isPresent() && optionalMessage.isPresent()) {
            String projectId = optionalProjectId.get();
            Message message = optionalMessage.get();

            List<String> urls = this.projectWebhookSearchService.findAll(projectId).stream()
                    .map(ProjectWebhook::getUrl)
                    .toList();

            this.webhookEventBroadcastService.broadcastEvent(urls, message);
        }
    }

    /**
     * Only visibility created and updated events yield a project id, so other visibility event
     * types send nothing.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW, readOnly = true)
    @TransactionalEventListener
    public void onProjectVisibilityEvent(IProjectVisibilityEvent event) {
        Optional<String> optionalProjectId = this.toProjectId(event);
        Optional<Message> optionalMessage = this.toMessage(event);

        if (optionalProjectId.isPresent() && optionalMessage.isPresent()) {
            String projectId = optionalProjectId.get();
            Message message = optionalMessage.get();

            List<String> urls = this.projectWebhookSearchService.findAll(projectId).stream()
                    .map(ProjectWebhook::getUrl)
                    .toList();

            this.webhookEventBroadcastService.broadcastEvent(urls, message);
        }
    }

    /**
     * Only image created, deleted and label-updated events yield a project id; any other image
     * event type is ignored.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW, readOnly = true)
    @TransactionalEventListener
    public void onProjectImageEvent(IProjectImageEvent event) {
        Optional<String> optionalProjectId = this.toProjectId(event);
        Optional<Message> optionalMessage = this.toMessage(event);

        if (optionalProjectId.isPresent() && optionalMessage.isPresent()) {
            String projectId = optionalProjectId.get();
            Message message = optionalMessage.get();

            List<String> urls = this.projectWebhookSearchService.findAll(projectId).stream()
                    .map(ProjectWebhook::getUrl)
                    .toList();

            this.webhookEventBroadcastService.broadcastEvent(urls, message);
        }
    }

    /**
     * Recognises created, name-updated and deleted project events; any other IProjectEvent subtype
     * gives empty, so no webhook is sent for it.
     */
    private Optional<String> toProjectId(IProjectEvent event) {
        Optional<String> optionalProjectId = Optional.empty();

        if (event instanceof ProjectCreatedEvent projectCreatedEvent) {
            optionalProjectId = Optional.of(projectCreatedEvent.project().getId());
        } else if (event instanceof ProjectNameUpdatedEvent projectNameUpdatedEvent) {
            optionalProjectId = Optional.of(projectNameUpdatedEvent.project().getId());
        } else if (event instanceof ProjectDeletedEvent projectDeletedEvent) {
            optionalProjectId = Optional.of(projectDeletedEvent.project().getId());
        }

        return optionalProjectId;
    }

    /**
     * Representation content and metadata events already hold a semantic data reference, which is
     * returned unchanged; any other subtype gives empty.
     */
    private Optional<AggregateReference<SemanticData, UUID>> toSemanticData(IRepresentationDataEvent event) {
        Optional<AggregateReference<SemanticData, UUID>> optionalSemanticData = Optional.empty();

        if (event instanceof RepresentationContentCreatedEvent representationContentCreatedEvent) {
            optionalSemanticData = Optional.of(representationContentCreatedEvent.representationContent().getSemanticData());
        } else if (event instanceof RepresentationContentUpdatedEvent representationContentUpdatedEvent) {
            optionalSemanticData = Optional.of(representationContentUpdatedEvent.representationContent().getSemanticData());
        } else if (event instanceof RepresentationMetadataCreatedEvent representationMetadataCreatedEvent) {
            optionalSemanticData = Optional.of(representationMetadataCreatedEvent.representationMetadata().getSemanticData());
        } else if (event instanceof RepresentationMetadataDeletedEvent representationMetadataDeletedEvent) {
            optionalSemanticData = Optional.of(representationMetadataDeletedEvent.representationMetadata().getSemanticData());
        } else if (event instanceof RepresentationMetadataUpdatedEvent representationMetadataUpdatedEvent) {
            optionalSemanticData = Optional.of(representationMetadataUpdatedEvent.representationMetadata().getSemanticData());
        }

        return optionalSemanticData;
    }

    /**
     * Semantic data events carry the entity itself, so its id is wrapped with
     * AggregateReference.to to match the reference type the project lookup expects.
     */
    private Optional<AggregateReference<SemanticData, UUID>> toSemanticData(ISemanticDataEvent event) {
        Optional<AggregateReference<SemanticData, UUID>> optionalSemanticData = Optional.empty();

        if (event instanceof SemanticDataCreatedEvent semanticDataCreatedEvent) {
            optionalSemanticData = Optional.of(AggregateReference.to(semanticDataCreatedEvent.semanticData().getId()));
        } else if (event instanceof SemanticDataDeletedEvent semanticDataDeletedEvent) {
            optionalSemanticData = Optional.of(AggregateReference.to(semanticDataDeletedEvent.semanticData().getId()));
        } else if (event instanceof SemanticDataUpdatedEvent semanticDataUpdatedEvent) {
            optionalSemanticData = Optional.of(AggregateReference.to(semanticDataUpdatedEvent.semanticData().getId()));
        }

        return optionalSemanticData;
    }

    /**
     * Overloads are chosen at compile time by the listener's parameter type, so
     * onProjectVisibilityEvent reaches this one. The project id is read through the visibility's
     * getProject().
     */
    private Optional<String> toProjectId(IProjectVisibilityEvent event) {
        Optional<String> optionalProjectId = Optional.empty();

        if (event instanceof ProjectVisibilityCreatedEvent projectVisibilityCreatedEvent) {
            optionalProjectId = Optional.of(projectVisibilityCreatedEvent.projectVisibility().getProject().getId());
        } else if (event instanceof ProjectVisibilityUpdatedEvent projectVisibilityUpdatedEvent) {
            optionalProjectId = Optional.of(projectVisibilityUpdatedEvent.projectVisibility().getProject().getId());
        }

        return optionalProjectId;
    }

    /**
     * Reached from onProjectImageEvent; the project id is read through the image's getProject(),
     * the same way for each of the three handled image event types.
     */
    private Optional<String> toProjectId(IProjectImageEvent event) {
        Optional<String> optionalProjectId = Optional.empty();

        if (event instanceof ProjectImageCreatedEvent projectImageCreatedEvent) {
            optionalProjectId = Optional.of(projectImageCreatedEvent.projectImage().getProject().getId());
        } else if (event instanceof ProjectImageDeletedEvent projectImageDeletedEvent) {
            optionalProjectId = Optional.of(projectImageDeletedEvent.projectImage().getProject().getId());
        } else if (event instanceof ProjectImageLabelUpdatedEvent projectImageLabelUpdatedEvent) {
            optionalProjectId = Optional.of(projectImageLabelUpdatedEvent.projectImage().getProject().getId());
        }

        return optionalProjectId;
    }

}
