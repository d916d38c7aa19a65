/*
 * Maps five representation events to webhook Messages: content created or updated, and metadata
 * created, deleted or updated. Any other event yields an empty result. Content events are
 * snapshotted into a RepresentationContentWebhookMessage and metadata events into a
 * RepresentationMetadataWebhookMessage, each by its own overload. The snapshot is then wrapped in
 * a payload typed by the event kind and stamped with the event's createdOn. Last it is placed in a
 * Message with a random UUID, the shared FROM source and the payload class's simple name.
 */
package fr.brarivan.ocp.infrastructure.webhooks.converters;

import fr.brarivan.ocp.webhooks.Message;
import fr.brarivan.ocp.webhooks.representation.RepresentationContentCreatedMessage;
import fr.brarivan.ocp.webhooks.representation.RepresentationContentUpdatedMessage;
import fr.brarivan.ocp.webhooks.representation.RepresentationContentWebhookMessage;
import fr.brarivan.ocp.webhooks.representation.RepresentationMetadataCreatedMessage;
import fr.brarivan.ocp.webhooks.representation.RepresentationMetadataDeletedMessage;
import fr.brarivan.ocp.webhooks.representation.RepresentationMetadataUpdatedMessage;
import fr.brarivan.ocp.webhooks.representation.RepresentationMetadataWebhookMessage;

import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.RepresentationContent;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.RepresentationMetadata;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.events.RepresentationContentCreatedEvent;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.events.RepresentationContentUpdatedEvent;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.events.RepresentationMetadataCreatedEvent;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.events.RepresentationMetadataDeletedEvent;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.events.RepresentationMetadataUpdatedEvent;
import org.eclipse.sirius.web.domain.events.IDomainEvent;
import org.springframework.stereotype.Service;

@Service
public class RepresentationEventToWebhookMessageConverter implements IDomainEventToWebhookMessageConverter {

    @Override
    public Optional<Message> convert(IDomainEvent event) {
        // Stays empty when none of the five event types matches.
        Optional<Message> result = Optional.empty();

        // Each branch relies on overload resolution on the pattern variable's static type to pick
        // the matching toWebhookMessage.
        if (event instanceof RepresentationContentCreatedEvent representationContentCreatedEvent) {
            result = this.toWebhookMessage(representationContentCreatedEvent);
        } else if (event instanceof RepresentationContentUpdatedEvent representationContentUpdatedEvent) {
            result = this.toWebhookMessage(representationContentUpdatedEvent);
        } else if (event instanceof RepresentationMetadataCreatedEvent representationMetadataCreatedEvent) {
            result = this.toWebhookMessage(representationMetadataCreatedEvent);
        } else if (event instanceof RepresentationMetadataDeletedEvent representationMetadataDeletedEvent) {
            result = this.toWebhookMessage(representationMetadataDeletedEvent);
        } else if (event instanceof RepresentationMetadataUpdatedEvent representationMetadataUpdatedEvent) {
            result = this.toWebhookMessage(representationMetadataUpdatedEvent);
        }

        return result;
    }

    private Optional<Message> toWebhookMessage(RepresentationContentCreatedEvent event) {
        // Content snapshots always exist, so a content creation always becomes a
        // RepresentationContentCreatedMessage.
        return this.toWebhookMessage(event.representationContent())
                .map(representationContent -> new Message(UUID.randomUUID(), FROM, RepresentationContentCreatedMessage.class.getSimpleName(), new RepresentationContentCreatedMessage(event.createdOn(), representationContent)));
    }

    private Optional<Message> toWebhookMessage(RepresentationContentUpdatedEvent event) {
        // Updates reuse the same content snapshot shape as creation; only the payload type and
        // name differ.
        return this.toWebhookMessage(event.representationContent())
                .map(representationContent -> new Message(UUID.randomUUID(), FROM, RepresentationContentUpdatedMessage.class.getSimpleName(), new RepresentationContentUpdatedMessage(event.createdOn(), representationContent)));
    }

    private Optional<Message> toWebhookMessage(RepresentationMetadataCreatedEvent event) {
        // Metadata events go through the metadata helper, not the content one.
        return this.toWebhookMessage(event.representationMetadata())
                .map(representationMetadata -> new Message(UUID.randomUUID(), FROM, RepresentationMetadataCreatedMessage.class.getSimpleName(), new RepresentationMetadataCreatedMessage(event.createdOn(), representationMetadata)));
    }

    private Optional<Message> toWebhookMessage(RepresentationMetadataDeletedEvent event) {
        // A metadata deletion still carries the full metadata snapshot taken from the event.
        return this.toWebhookMessage(event.representationMetadata())
                .map(representationMetadata -> new Message(UUID.randomUUID(), FROM, RepresentationMetadataDeletedMessage.class.getSimpleName(), new RepresentationMetadataDeletedMessage(event.createdOn(), representationMetadata)));
    }

    private Optional<Message> toWebhookMessage(RepresentationMetadataUpdatedEvent event) {
        // Metadata updates are typed RepresentationMetadataUpdatedMessage.
        return this.toWebhookMessage(event.representationMetadata())
                .map(representationMetadata -> new Message(UUID.randomUUID(), FROM, RepresentationMetadataUpdatedMessage.class.getSimpleName(), new RepresentationMetadataUpdatedMessage(event.createdOn(), representationMetadata)));
    }

    /**
     * The content is keyed by its representation metadata id, not by an id of its own, and links
     * to its semantic data only through that record's id.
     */
    private Optional<RepresentationContentWebhookMessage> toWebhookMessage(RepresentationContent representationContent) {
        // Migration details, the last migration performed and the migration version, travel with
        // the content and its timestamps.
        return Optional.of(new RepresentationContentWebhookMessage(representationContent.getRepresentationMetadataId(), representationContent.getSemanticData().getId(), representationContent.getContent(), representationContent.getLastMigrationPerformed(), representationContent.getMigrationVersion(), representationContent.getCreatedOn(), representationContent.getLastModifiedOn()));
    }

    /**
     * Metadata carries ids for itself, its semantic data, its target object and its description,
     * plus its label and kind, but no content.
     */
    private Optional<RepresentationMetadataWebhookMessage> toWebhookMessage(RepresentationMetadata representationMetadata) {
        return Optional.of(new RepresentationMetadataWebhookMessage(representationMetadata.getRepresentationMetadataId(), representationMetadata.getSemanticData().getId(), representationMetadata.getTargetObjectId(), representationMetadata.getDescriptionId(), representationMetadata.getLabel(), representationMetadata.getKind(), representationMetadata.getCreatedOn(), representationMetadata.getLastModifiedOn()));
    }
}
