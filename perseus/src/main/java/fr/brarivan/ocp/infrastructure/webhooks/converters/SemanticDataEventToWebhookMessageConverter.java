/*
 * Maps semantic data creation, deletion and update events to webhook Messages, and any other event
 * to an empty result. Each overload snapshots the event's semantic data into a
 * SemanticDataWebhookMessage with nested lists of domains, dependencies and documents. It wraps
 * that snapshot in a typed payload stamped with the event's createdOn, then in a Message with a
 * random UUID, the FROM source and the payload class's simple name.
 */
package fr.brarivan.ocp.infrastructure.webhooks.converters;

import fr.brarivan.ocp.webhooks.Message;
import fr.brarivan.ocp.webhooks.semanticdata.DocumentWebhookMessage;
import fr.brarivan.ocp.webhooks.semanticdata.SemanticDataCreatedMessage;
import fr.brarivan.ocp.webhooks.semanticdata.SemanticDataDeletedMessage;
import fr.brarivan.ocp.webhooks.semanticdata.SemanticDataDependencyWebhookMessage;
import fr.brarivan.ocp.webhooks.semanticdata.SemanticDataDomainWebhookMessage;
import fr.brarivan.ocp.webhooks.semanticdata.SemanticDataUpdatedMessage;
import fr.brarivan.ocp.webhooks.semanticdata.SemanticDataWebhookMessage;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.web.domain.boundedcontexts.semanticdata.SemanticData;
import org.eclipse.sirius.web.domain.boundedcontexts.semanticdata.events.SemanticDataCreatedEvent;
import org.eclipse.sirius.web.domain.boundedcontexts.semanticdata.events.SemanticDataDeletedEvent;
import org.eclipse.sirius.web.domain.boundedcontexts.semanticdata.events.SemanticDataUpdatedEvent;
import org.eclipse.sirius.web.domain.events.IDomainEvent;
import org.springframework.stereotype.Service;

@Service
public class SemanticDataEventToWebhookMessageConverter implements IDomainEventToWebhookMessageConverter {

    @Override
    public Optional<Message> convert(IDomainEvent event) {
        // Remains empty unless one of the three checks below matches.
        Optional<Message> result = Optional.empty();

        if (event instanceof SemanticDataCreatedEvent semanticDataCreatedEvent) {
            result = this.toWebhookMessage(semanticDataCreatedEvent);
        } else if (event instanceof SemanticDataDeletedEvent semanticDataDeletedEvent) {
            result = this.toWebhookMessage(semanticDataDeletedEvent);
        }

        // This check sits outside the created/deleted chain; when it matches, it overwrites
        // whatever result that chain set.
        if (event instanceof SemanticDataUpdatedEvent semanticDataUpdatedEvent) {
            result = this.toWebhookMessage(semanticDataUpdatedEvent);
        }

        return result;
    }

    private Optional<Message> toWebhookMessage(SemanticDataCreatedEvent event) {
        // The helper always returns a present Optional, so each matched event yields a Message.
        return this.toWebhookMessage(event.semanticData())
                .map(semanticData -> new Message(UUID.randomUUID(), FROM, SemanticDataCreatedMessage.class.getSimpleName(), new SemanticDataCreatedMessage(event.createdOn(), semanticData)));
    }

    private Optional<Message> toWebhookMessage(SemanticDataDeletedEvent event) {
        // Deletion sends the full snapshot, documents included.
        return this.toWebhookMessage(event.semanticData())
                .map(semanticData -> new Message(UUID.randomUUID(), FROM, SemanticDataDeletedMessage.class.getSimpleName(), new SemanticDataDeletedMessage(event.createdOn(), semanticData)));
    }

    private Optional<Message> toWebhookMessage(SemanticDataUpdatedEvent event) {
        // Update messages use the same snapshot shape as creation and deletion.
        return this.toWebhookMessage(event.semanticData())
                .map(semanticData -> new Message(UUID.randomUUID(), FROM, SemanticDataUpdatedMessage.class.getSimpleName(), new SemanticDataUpdatedMessage(event.createdOn(), semanticData)));
    }

    /**
     * Each nested list is built with toList, so a semantic data record with no domains,
     * dependencies or documents gives empty lists rather than null.
     */
    private Optional<SemanticDataWebhookMessage> toWebhookMessage(SemanticData semanticData) {
        // A domain is reduced to its URI alone.
        List<SemanticDataDomainWebhookMessage> domains = semanticData.getDomains().stream().map(semanticDataDomain -> new SemanticDataDomainWebhookMessage(semanticDataDomain.uri())).toList();
        // A dependency is reduced to the id of the semantic data it depends on.
        List<SemanticDataDependencyWebhookMessage> dependencies = semanticData.getDependencies().stream().map(semanticDataDependency -> new SemanticDataDependencyWebhookMessage(semanticDataDependency.dependencySemanticDataId().getId())).toList();
        // Documents keep their full content and read-only flag, so payload size follows the
        // document sizes.
        List<DocumentWebhookMessage> documents = semanticData.getDocuments().stream().map(document -> new DocumentWebhookMessage(document.getId(), document.getName(), document.getContent(), document.isReadOnly(), document.getCreatedOn(), document.getLastModifiedOn())).toList();
        return Optional.of(new SemanticDataWebhookMessage(semanticData.getId(), domains, dependencies, documents, semanticData.getCreatedOn(), semanticData.getLastModifiedOn()));
    }
}
