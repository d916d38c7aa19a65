/*
 * Deletes the four kinds of history snapshot: project metadata, semantic data, representation
 * metadata and representation content. Each public method takes a cause and a snapshot entity,
 * reads only the snapshot's id, and forwards both to the matching domain deletion service,
 * returning that service's IResult unchanged. The methods share no state beyond the injected
 * services and do not call one another. Each is @Transactional, so when called through the Spring
 * proxy the deletion runs in a transaction that is opened here or joins the caller's.
 */
package fr.brarivan.ocp.application.history.services;

import fr.brarivan.ocp.application.history.services.api.ISnapshotDeletionApplicationService;
import fr.brarivan.ocp.domain.boundedcontexts.history.ProjectMetadataSnapshot;
import fr.brarivan.ocp.domain.boundedcontexts.history.RepresentationContentSnapshot;
import fr.brarivan.ocp.domain.boundedcontexts.history.RepresentationMetadataSnapshot;
import fr.brarivan.ocp.domain.boundedcontexts.history.SemanticDataSnapshot;
import fr.brarivan.ocp.domain.boundedcontexts.history.services.api.IProjectMetadataSnapshotDeletionService;
import fr.brarivan.ocp.domain.boundedcontexts.history.services.api.IRepresentationContentSnapshotDeletionService;
import fr.brarivan.ocp.domain.boundedcontexts.history.services.api.IRepresentationMetadataSnapshotDeletionService;
import fr.brarivan.ocp.domain.boundedcontexts.history.services.api.ISemanticDataSnapshotDeletionService;

import java.util.Objects;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.IResult;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SnapshotDeletionApplicationService implements ISnapshotDeletionApplicationService {

	private final IProjectMetadataSnapshotDeletionService projectMetadataSnapshotDeletionService;

	private final ISemanticDataSnapshotDeletionService semanticDataSnapshotDeletionService;

	private final IRepresentationMetadataSnapshotDeletionService representationMetadataSnapshotDeletionService;

	private final IRepresentationContentSnapshotDeletionService representationContentSnapshotDeletionService;

	/**
	 * Each deletion service backs exactly one public method; requireNonNull makes a missing bean
	 * fail at construction instead of at the first deletion.
	 */
	public SnapshotDeletionApplicationService(IProjectMetadataSnapshotDeletionService projectMetadataSnapshotDeletionService,
			ISemanticDataSnapshotDeletionService semanticDataSnapshotDeletionService,
			IRepresentationMetadataSnapshotDeletionService representationMetadataSnapshotDeletionService,
			IRepresentationContentSnapshotDeletionService representationContentSnapshotDeletionService) {
		this.projectMetadataSnapshotDeletionService = Objects.requireNonNull(projectMetadataSnapshotDeletionService);
		this.semanticDataSnapshotDeletionService = Objects.requireNonNull(semanticDataSnapshotDeletionService);
		this.representationMetadataSnapshotDeletionService = Objects.requireNonNull(representationMetadataSnapshotDeletionService);
		this.representationContentSnapshotDeletionService = Objects.requireNonNull(representationContentSnapshotDeletionService);
	}

	/**
	 * Spring rolls back only on unchecked exceptions by default, so a Failure returned normally by
	 * a delegate still lets the transaction commit.
	 */
	@Override
	@Transactional
	public IResult<Void> deleteProjectMetadataSnapshot(ICause cause, ProjectMetadataSnapshot projectMetadataSnapshot) {
		// A null snapshot throws NullPointerException at getId, before the domain service is
		// reached.
		return this.projectMetadataSnapshotDeletionService.deleteProjectMetadataSnapshot(cause, projectMetadataSnapshot.getId());
	}

	@Override
	@Transactional
	public IResult<Void> deleteSemanticDataSnapshot(ICause cause, SemanticDataSnapshot semanticDataSnapshot) {
		// The snapshot entity is reduced to its id here, so any other state it holds is not passed
		// on.
		return this.semanticDataSnapshotDeletionService.deleteSemanticDataSnapshot(cause, semanticDataSnapshot.getId());
	}

	@Override
	@Transactional
	public IResult<Void> deleteRepresentationMetadataSnapshot(ICause cause, RepresentationMetadataSnapshot representationMetadataSnapshot) {
		// Same id-only delegation as above, for representation metadata snapshots.
		return this.representationMetadataSnapshotDeletionService.deleteRepresentationMetadataSnapshot(cause, representationMetadataSnapshot.getId());
	}

	@Override
	@Transactional
	public IResult<Void> deleteRepresentationContentSnapshot(ICause cause, RepresentationContentSnapshot representationContentSnapshot) {
		// Same id-only delegation as above, for representation content snapshots.
		return this.representationContentSnapshotDeletionService.deleteRepresentationContentSnapshot(cause, representationContentSnapshot.getId());
	}

}
