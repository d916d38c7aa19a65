/*
 * Turns representation events into history snapshots. Each listener method hands its event, with
 * the event's createdOn time, to a snapshot creation service and logs any Failure result. Metadata
 * events go straight to the metadata snapshot service. Content events first need a project id,
 * which getProjectId resolves through the content's metadata and findProjectId takes from the
 * cause chain or the stored project link. A metadata deletion produces two tombstones, one per
 * service, and no mutable state is shared between handlers.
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
 * Records snapshots of representation metadata and content after their changes commit, each in its
 * own transaction.
 */
@Service
public class RepresentationDataRecorder {

	/**
	 * Each received event is traced at debug level; the message of each Failure returned by a
	 * snapshot service is logged at error level.
	 */
	private final Logger logger = LoggerFactory.getLogger(RepresentationDataRecorder.class);

	/**
	 * Writes metadata snapshots for creations and updates, and metadata tombstones for deletions.
	 */
	private final IRepresentationMetadataSnapshotCreationService representationMetadataSnapshotCreationService;
	/**
	 * Writes content snapshots, which take a resolved project id, and content tombstones, which do
	 * not.
	 */
	private final IRepresentationContentSnapshotCreationService representationContentSnapshotCreationService;
	/**
	 * Used only by getProjectId to find the metadata that matches a content id.
	 */
	private final IRepresentationMetadataSearchService representationMetadataSearchService;
	/**
	 * Used only as the fallback in findProjectId when the cause chain holds no project creation.
	 */
	private final IProjectSemanticDataSearchService projectSemanticDataSearchService;

	public RepresentationDataRecorder(IRepresentationMetadataSnapshotCreationService representationMetadataSnapshotCreationService,
			IRepresentationContentSnapshotCreationService representationContentSnapshotCreationService,
			IRepresentationMetadataSearchService representationMetadataSearchService,
			IProjectSemanticDataSearchService projectSemanticDataSearchService) {
		// requireNonNull makes wiring fail at construction instead of on the first event.
		this.representationMetadataSnapshotCreationService= Objects.requireNonNull(representationMetadataSnapshotCreationService);
		this.representationContentSnapshotCreationService= Objects.requireNonNull(representationContentSnapshotCreationService);
		this.representationMetadataSearchService = Objects.requireNonNull(representationMetadataSearchService);
		this.projectSemanticDataSearchService = Objects.requireNonNull(projectSemanticDataSearchService);
	}

	/**
	 * TransactionalEventListener runs in its default after-commit phase, so a rolled-back change
	 * is never snapshotted; REQUIRES_NEW opens a fresh transaction for the snapshot write because
	 * the publishing one has already committed.
	 */
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	@TransactionalEventListener
	public void onRepresentationMetadataCreated(RepresentationMetadataCreatedEvent event) {
		this.logger.debug("Representation metadata created: {}", event);
		// The event itself is passed as the snapshot's cause, and its createdOn value as the
		// snapshot time.
		IResult<RepresentationMetadataSnapshot> result = this.representationMetadataSnapshotCreationService.createRepresentationMetadataSnapshot(event, event.createdOn(), event.representationMetadata());
		// Only a Failure result is logged and not rethrown; the change that raised the event has
		// already committed and stays in place.
		if (result instanceof Failure<RepresentationMetadataSnapshot> failure) {
			this.logger.error(failure.message());
		}
	}

	@Transactional(propagation = Propagation.REQUIRES_NEW)
	@TransactionalEventListener
	public void onRepresentationContentCreated(RepresentationContentCreatedEvent event) {
		this.logger.debug("Representation content created: {}", event);
		// Content snapshots need a project id; when none can be resolved the event is skipped
		// silently.
		this.getProjectId(event, event.representationContent()).ifPresent(projectId -> {
			// The content snapshot gets the same cause and time arguments as a metadata snapshot,
			// plus the project id resolved above.
			IResult<RepresentationContentSnapshot> result = representationContentSnapshotCreationService.createRepresentationContentSnapshot(event, event.createdOn(), event.representationContent(), projectId);
			if (result instanceof Failure<RepresentationContentSnapshot> failure) {
				logger.error(failure.message());
			}
		});

	}

	@Transactional(propagation = Propagation.REQUIRES_NEW)
	@TransactionalEventListener
	public void onRepresentationMetadataUpdated(RepresentationMetadataUpdatedEvent event) {
		this.logger.debug("Representation metadata updated: {}", event);
		// This is the same snapshot call as for a creation, with the update event passed as the
		// cause.
		IResult<RepresentationMetadataSnapshot> result = representationMetadataSnapshotCreationService.createRepresentationMetadataSnapshot(event, event.createdOn(), event.representationMetadata());
		if (result instanceof Failure<RepresentationMetadataSnapshot> failure) {
			logger.error(failure.message());
		}
	}

	@Transactional(propagation = Propagation.REQUIRES_NEW)
	@TransactionalEventListener
	public void onRepresentationContentUpdated(RepresentationContentUpdatedEvent event) {
		this.logger.debug("Representation content updated: {}", event);

		// Project resolution works as for a creation; an update whose metadata cannot be found or
		// linked to a project writes no snapshot.
		this.getProjectId(event, event.representationContent()).ifPresent(projectId -> {
			IResult<RepresentationContentSnapshot> result = representationContentSnapshotCreationService.createRepresentationContentSnapshot(event, event.createdOn(), event.representationContent(), projectId);
			if (result instanceof Failure<RepresentationContentSnapshot> failure) {
				logger.error(failure.message());
			}
		});
	}

	@Transactional(propagation = Propagation.REQUIRES_NEW)
	@TransactionalEventListener
	public void onRepresentationMetadataDeleted(RepresentationMetadataDeletedEvent event) {
		this.logger.debug("Representation metadata deleted: {}", event);

		// A deletion writes tombstone snapshots for both metadata and content; the content
		// tombstone is attempted even if the metadata one fails.
		IResult<RepresentationMetadataSnapshot> metadataResult = representationMetadataSnapshotCreationService.createTombstoneRepresentationMetadataSnapshot(event, event.createdOn(), event.representationMetadata());
		if (metadataResult instanceof Failure<RepresentationMetadataSnapshot> failure) {
			logger.error(failure.message());
		}
		// The content tombstone is built from the event's metadata, since this event supplies no
		// content object.
		IResult<RepresentationContentSnapshot> contentResult = representationContentSnapshotCreationService.createTombstoneRepresentationContentSnapshot(event, event.createdOn(), event.representationMetadata());
		if (contentResult instanceof Failure<RepresentationContentSnapshot> failure) {
			logger.error(failure.message());
		}
	}

	/**
	 * Content shares its id with its metadata, so the metadata lookup uses the content id; no
	 * metadata means no project id.
	 */
	private Optional<String> getProjectId(ICause cause, RepresentationContent representationContent) {
		// An empty metadata lookup ends in an empty result; otherwise flatMap passes the metadata
		// to findProjectId and returns its result as is.
		return this.representationMetadataSearchService.findMetadataById(representationContent.getId())
				.flatMap(representationMetadata -> this.findProjectId(cause, representationMetadata));
	}

	/**
	 * Resolves the project first from a ProjectCreatedEvent in the cause chain, then from the
	 * persisted link between semantic data and project.
	 */
	private Optional<String> findProjectId(ICause cause, RepresentationMetadata representationMetadata) {
		// This stays empty until the chain or the fallback yields a project id, and the loop
		// condition reads it to stop early.
		Optional<String> result = Optional.empty();

		// Walk up the cause chain looking for the project creation event
		ICause currentCause = cause;
		// Stops at the first ProjectCreatedEvent found, or when the chain ends with a null cause.
		while (currentCause != null && result.isEmpty()) {
			if (currentCause instanceof ProjectCreatedEvent projectCreatedEvent) {
				// For a chain made of a content event, one intermediate cause and then a
				// ProjectCreatedEvent, two steps up reach the creation event and take its
				// project's id, which ends the loop.
				result = Optional.of(projectCreatedEvent.project().getId());
			} else {
				// The chain advances only when there is no match, so a match stops the walk at the
				// event that matched.
				currentCause = currentCause.causedBy();
			}
		}
		// Falls back to the stored project link when no project creation appears in the chain, for
		// instance on later edits.
		if (result.isEmpty()) {
			// The semantic data id is wrapped in an AggregateReference to query the stored link;
			// the project reference of that link gives the id, and a missing link leaves the
			// result empty.
			result = this.projectSemanticDataSearchService.findBySemanticDataId(AggregateReference.to(representationMetadata.getSemanticData().getId()))
					.map(ProjectSemanticData::getProject)
					.map(AggregateReference::getId);
		}
		return result;
	}
}
