/*
 * Turns committed representation events into history snapshots. Creating or updating metadata
 * yields a metadata snapshot, and creating or updating content yields a content snapshot. Deleting
 * metadata yields a tombstone for both the metadata and the content. Content snapshots also need
 * the owning project id, taken first from the event's chain of causes and otherwise from the
 * project semantic data that owns the representation's semantic data. When that id cannot be
 * resolved, no content snapshot is made and nothing is logged. Every handler runs in a new
 * transaction after the triggering one commits, and logs service failures as errors instead of
 * throwing.
 */
package fr.brarivan.ocp.application.history.listeners;

import fr.brarivan.ocp.domain.boundedcontexts.history.RepresentationContentSnapshot;
import fr.brarivan.ocp.domain.boundedcontexts.history.RepresentationMetadataSnapshot;
import fr.brarivan.ocp.domain.boundedcontexts.history.services.api.IRepresentationContentSnapshotCreationService;
import fr.brarivan.ocp.domain.boundedcontexts.history.services.api.IRepresentationMetadataSnapshotCreationService;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.boundedcontexts.project.events.ProjectCreatedEvent;
import org.eclipse.sirius.web.domain.boundedcontexts.projectsemanticdata.ProjectSemanticData;
import org.eclipse.sirius.web.domain.boundedcontexts.projectsemanticdata.services.api.IProjectSemanticDataSearchService;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.RepresentationContent;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.RepresentationMetadata;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.events.RepresentationContentCreatedEvent;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.events.RepresentationContentUpdatedEvent;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.events.RepresentationMetadataCreatedEvent;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.events.RepresentationMetadataDeletedEvent;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.events.RepresentationMetadataUpdatedEvent;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.services.api.IRepresentationMetadataSearchService;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * Listens to representation metadata and representation content events and triggers the
 * creation of corresponding {@link RepresentationMetadataSnapshot} and {@link RepresentationContentSnapshot}.
 *
 */
@Service
public class RepresentationDataRecorder {

    private final Logger logger = LoggerFactory.getLogger(RepresentationDataRecorder.class);

    /**
     * Creates metadata snapshots, including the tombstone written when metadata is deleted.
     */
    private final IRepresentationMetadataSnapshotCreationService representationMetadataSnapshotCreationService;

    /**
     * Creates content snapshots for a given project id, and content tombstones built from deleted
     * metadata.
     */
    private final IRepresentationContentSnapshotCreationService representationContentSnapshotCreationService;

    /**
     * Used only to find the metadata of a representation content while resolving its project.
     */
    private final IRepresentationMetadataSearchService representationMetadataSearchService;

    /**
     * Used only as the fallback in findProjectId, when no project creation appears in the chain of
     * causes.
     */
    private final IProjectSemanticDataSearchService projectSemanticDataSearchService;

    public RepresentationDataRecorder(IRepresentationMetadataSnapshotCreationService representationMetadataSnapshotCreationService,
            IRepresentationContentSnapshotCreationService representationContentSnapshotCreationService, IRepresentationMetadataSearchService representationMetadataSearchService,
            IProjectSemanticDataSearchService projectSemanticDataSearchService) {
        this.representationMetadataSnapshotCreationService = Objects.requireNonNull(representationMetadataSnapshotCreationService);
        this.representationContentSnapshotCreationService = Objects.requireNonNull(representationContentSnapshotCreationService);
        this.representationMetadataSearchService = Objects.requireNonNull(representationMetadataSearchService);
        this.projectSemanticDataSearchService = Objects.requireNonNull(projectSemanticDataSearchService);
    }

    /**
     * When a representation metadata is created, create a corresponding {@link RepresentationMetadataSnapshot}.
     *
     * @param event
     *            the {@link RepresentationMetadataCreatedEvent}
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @TransactionalEventListener
    public void onRepresentationMetadataCreated(RepresentationMetadataCreatedEvent event) {
        // Metadata events need no project lookup. The snapshot is built directly from the metadata
        // the event carries, dated by the event and caused by it.
        this.logger.debug("Representation metadata created: {}", event);
        // As in the other handlers, a failure here is logged.
        IResult<RepresentationMetadataSnapshot> result = this.representationMetadataSnapshotCreationService.createRepresentationMetadataSnapshot(event, event.createdOn(), event.representationMetadata());
        if (result instanceof Failure<RepresentationMetadataSnapshot> failure) {
            this.logger.error(failure.message());
        }
    }

    /**
     * When the content of a representation is created, create a corresponding {@link RepresentationContentSnapshot}.
     *
     * @param event
     *            the {@link RepresentationContentCreatedEvent}
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @TransactionalEventListener
    public void onRepresentationContentCreated(RepresentationContentCreatedEvent event) {
        this.logger.debug("Representation content created: {}", event);
        // The content snapshot needs a project id. When getProjectId finds none, the lambda never
        // runs, so the event is dropped with no snapshot and no log line.
        getProjectId(event, event.representationContent()).ifPresent(projectId -> {
            // The snapshot is dated by the event's creation time and records the event as its
            // cause.
            IResult<RepresentationContentSnapshot> result = this.representationContentSnapshotCreationService.createRepresentationContentSnapshot(event, event.createdOn(), event.representationContent(), projectId);
            if (result instanceof Failure<RepresentationContentSnapshot> failure) {
                this.logger.error(failure.message());
            }
        });
    }

    /**
     * When a representation metadata is updated (typically, renamed), create a corresponding
     * {@link RepresentationMetadataSnapshot}.
     *
     * @param event
     *            the {@link RepresentationMetadataUpdatedEvent}
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @TransactionalEventListener
    public void onRepresentationMetadataUpdated(RepresentationMetadataUpdatedEvent event) {
        // Handled the same way as creation. Only the event, and therefore the recorded cause,
        // differs.
        this.logger.debug("Representation metadata updated: {}", event);
        IResult<RepresentationMetadataSnapshot> result = this.representationMetadataSnapshotCreationService.createRepresentationMetadataSnapshot(event, event.createdOn(), event.representationMetadata());
        if (result instanceof Failure<RepresentationMetadataSnapshot> failure) {
            this.logger.error(failure.message());
        }
    }

    /**
     * When the content of a representation is updated, create a corresponding {@link RepresentationContentSnapshot}.
     *
     * @param event
     *            the {@link RepresentationContentUpdatedEvent}
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @TransactionalEventListener
    public void onRepresentationContentUpdated(RepresentationContentUpdatedEvent event) {
        this.logger.debug("Representation content updated: {}", event);
        // Uses the same project resolution as creation, so an unresolved project again means no
        // snapshot and no log line.
        getProjectId(event, event.representationContent()).ifPresent(projectId -> {
            IResult<RepresentationContentSnapshot> result = this.representationContentSnapshotCreationService.createRepresentationContentSnapshot(event, event.createdOn(), event.representationContent(), projectId);
            if (result instanceof Failure<RepresentationContentSnapshot> failure) {
                this.logger.error(failure.message());
            }
        });
    }

    /**
     * When a representation metadata is deleted, create a corresponding {@link RepresentationMetadataSnapshot} and
     * {@link RepresentationContentSnapshot} describing that it was deleted.
     *
     * @param event
     *            the {@link RepresentationMetadataDeletedEvent}
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @TransactionalEventListener
    public void onRepresentationMetadataDeleted(RepresentationMetadataDeletedEvent event) {
        this.logger.debug("Representation metadata deleted: {}", event);
        // Both tombstones are built from the deleted metadata carried by the event.
        IResult<RepresentationMetadataSnapshot> metadataResult = this.representationMetadataSnapshotCreationService.createTombstoneRepresentationMetadataSnapshot(event, event.createdOn(), event.representationMetadata());
        if (metadataResult instanceof Failure<RepresentationMetadataSnapshot> failure) {
            this.logger.error(failure.message());
        }
        // The content tombstone is attempted even if the metadata tombstone failed. The two
        // results are checked separately, so a failure of one never prevents or hides the other.
        IResult<RepresentationContentSnapshot> contentResult = this.representationContentSnapshotCreationService.createTombstoneRepresentationContentSnapshot(event, event.createdOn(), event.representationMetadata());
        if (contentResult instanceof Failure<RepresentationContentSnapshot> failure) {
            this.logger.error(failure.message());
        }
    }

    /**
     * Finds the content's metadata using the semantic data reference together with the metadata
     * id, then resolves the project from that metadata. If no metadata is found, the result is
     * empty. The semantic data id is cast to UUID to build the reference.
     */
    private Optional<String> getProjectId(ICause event, RepresentationContent representationContent) {
        return this.representationMetadataSearchService
                .findMetadataById(AggregateReference.to((UUID) representationContent.getSemanticData().getId()), representationContent.getRepresentationMetadataId())
                .flatMap(representationMetadata -> findProjectId(event, representationMetadata));
    }

    /**
     * Looks for the project id in the chain of causes first, then through the semantic data of the representation.
     */
    private Optional<String> findProjectId(ICause event, RepresentationMetadata representationMetadata) {
        // Starts empty, so the loop below runs at least once whenever the event is non-null.
        var projectId = Optional.<String> empty();

        var cause = event;
        // Walks up the causes until a ProjectCreatedEvent is found or the chain ends. On a match
        // the cause is not advanced, and the now non-empty id ends the loop. For example, content
        // created by cause X, whose own cause is the creation of project P, stops after two steps
        // with P's id.
        while (cause != null && projectId.isEmpty()) {
            if (cause instanceof ProjectCreatedEvent projectCreatedEvent) {
                projectId = Optional.of(projectCreatedEvent.project().getId());
            } else {
                cause = cause.causedBy();
            }
        }

        // Fallback when no project creation is in the chain: the project semantic data that owns
        // the metadata's semantic data gives the project reference, and that reference's id is
        // returned. The result is empty when no such record exists.
        if (projectId.isEmpty()) {
            projectId = this.projectSemanticDataSearchService.findBySemanticDataId(AggregateReference.to((UUID) representationMetadata.getSemanticData().getId()))
                    .map(ProjectSemanticData::getProject)
                    .map(AggregateReference::getId);
        }
        return projectId;
    }

}
