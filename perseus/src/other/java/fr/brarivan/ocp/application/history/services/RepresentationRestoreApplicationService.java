/*
 * Restores a project's representations to their state at a given instant, inside one transaction.
 * restoreAt finds the project's semantic data and returns a notFound failure when it is missing.
 * Otherwise it loads the metadata of the representations that exist now and the metadata and
 * content snapshots recorded for the project at the timestamp. The update service receives the
 * current representation ids together with both snapshot lists, and the creation service is then
 * called with the current metadata and the same snapshots. The Success result holds one
 * RELOAD_REPRESENTATION change per id in the set, followed by the update service's own changes.
 */
package fr.brarivan.ocp.application.history.services;

import fr.brarivan.ocp.application.history.services.api.IRepresentationRestorationCreationService;
import fr.brarivan.ocp.application.history.services.api.IRepresentationRestorationUpdateService;
import fr.brarivan.ocp.application.history.services.api.IRepresentationRestoreApplicationService;
import fr.brarivan.ocp.domain.boundedcontexts.history.RepresentationContentSnapshot;
import fr.brarivan.ocp.domain.boundedcontexts.history.RepresentationMetadataSnapshot;
import fr.brarivan.ocp.domain.boundedcontexts.history.services.api.IRepresentationContentSnapshotSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.history.services.api.IRepresentationMetadataSnapshotSearchService;
import fr.brarivan.ocp.domain.services.api.IOCPMessageService;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.eclipse.sirius.components.collaborative.api.ChangeDescription;
import org.eclipse.sirius.components.core.api.IInput;
import org.eclipse.sirius.web.domain.boundedcontexts.projectsemanticdata.ProjectSemanticData;
import org.eclipse.sirius.web.domain.boundedcontexts.projectsemanticdata.services.api.IProjectSemanticDataSearchService;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.RepresentationMetadata;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.services.api.IRepresentationMetadataSearchService;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RepresentationRestoreApplicationService implements IRepresentationRestoreApplicationService {

	private final IRepresentationMetadataSnapshotSearchService representationMetadataSnapshotSearchService;

	private final IRepresentationContentSnapshotSearchService representationContentSnapshotSearchService;

	private final IRepresentationMetadataSearchService representationMetadataSearchService;

	private final IRepresentationRestorationUpdateService representationRestorationUpdateService;

	private final IRepresentationRestorationCreationService representationRestorationCreationService;

	private final IProjectSemanticDataSearchService projectSemanticDataSearchService;

	private final IOCPMessageService messageService;

	/**
	 * Seven collaborators are injected and checked with requireNonNull: the snapshot lookups, the
	 * current metadata lookup, the update and creation steps, the project semantic data lookup and
	 * the message service.
	 */
	public RepresentationRestoreApplicationService(IRepresentationMetadataSnapshotSearchService representationMetadataSnapshotSearchService,
			IRepresentationContentSnapshotSearchService representationContentSnapshotSearchService, IRepresentationMetadataSearchService representationMetadataSearchService,
			IRepresentationRestorationUpdateService representationRestorationUpdateService, IRepresentationRestorationCreationService representationRestorationCreationService,
			IProjectSemanticDataSearchService projectSemanticDataSearchService, IOCPMessageService messageService) {
		this.representationMetadataSnapshotSearchService = Objects.requireNonNull(representationMetadataSnapshotSearchService);
		this.representationContentSnapshotSearchService = Objects.requireNonNull(representationContentSnapshotSearchService);
		this.representationMetadataSearchService = Objects.requireNonNull(representationMetadataSearchService);
		this.representationRestorationUpdateService = Objects.requireNonNull(representationRestorationUpdateService);
		this.representationRestorationCreationService = Objects.requireNonNull(representationRestorationCreationService);
		this.projectSemanticDataSearchService = Objects.requireNonNull(projectSemanticDataSearchService);
		this.messageService = Objects.requireNonNull(messageService);
	}

	@Override
	@Transactional
	public IResult<List<ChangeDescription>> restoreAt(String projectId, IInput input, Instant timestamp) {
		List<ChangeDescription> changes = new ArrayList<>();

		// The project id is used as a String reference; projects without semantic data stop here,
		// before any snapshot is read.
		Optional<ProjectSemanticData> optionalProjectSemanticData = this.projectSemanticDataSearchService.findByProjectId(AggregateReference.to(projectId));
		if (optionalProjectSemanticData.isEmpty()) {
			// Returned normally rather than thrown, so by Spring's default rules the transaction
			// is not marked for rollback.
			return new Failure<List<ChangeDescription>>(this.messageService.notFound());
		}
		// Representations are found through the project's semantic data, not through the project
		// id directly.
		List<RepresentationMetadata> currentRepresentationsMetadata = this.representationMetadataSearchService
				.findAllRepresentationMetadataBySemanticData(optionalProjectSemanticData.get().getSemanticData());
		// Metadata and content snapshots are fetched separately for the same project and instant;
		// both lists go to the update and creation steps together.
		List<RepresentationMetadataSnapshot> metadataSnapshotsToRestore = this.representationMetadataSnapshotSearchService.findAllByProjectIdAndTimestamp(projectId, timestamp);
		List<RepresentationContentSnapshot> contentSnapshotsToRestore = this.representationContentSnapshotSearchService.findAllByProjectIdAndTimestamp(projectId, timestamp);

		// The set removes duplicate ids; for example, current representations A and B give the set
		// {A, B}.
		Set<UUID> representationsToReload = currentRepresentationsMetadata.stream().map(RepresentationMetadata::getId).collect(Collectors.toSet());

		// The same set instance is passed in and read by the loop below, so the reload entries
		// reflect the set as it stands after this call.
		List<ChangeDescription> updateChanges = this.representationRestorationUpdateService.updateRepresentations(input, representationsToReload, metadataSnapshotsToRestore, contentSnapshotsToRestore);
		// Continuing the example, A and B yield two RELOAD_REPRESENTATION changes keyed by the id
		// strings; these come before updateChanges in the list.
		for (UUID representationId : representationsToReload) {
			changes.add(new ChangeDescription("RELOAD_REPRESENTATION", representationId.toString(), input));
		}
		changes.addAll(updateChanges);

		// Called last, with the metadata list captured before the update step; the returned list
		// holds only the reload and update entries gathered above.
		this.representationRestorationCreationService.createMissingRepresentations(input, currentRepresentationsMetadata, metadataSnapshotsToRestore, contentSnapshotsToRestore);

		// Success wraps the mutable list built in this method.
		return new Success<List<ChangeDescription>>(changes);

	}

}
