/*
 * Deletes representation metadata snapshots, either the one with a given id or every one belonging
 * to a project. In both cases the snapshots are loaded, receive the cause through dispose, and are
 * then deleted through the repository. A Failure arises only when the id matches nothing.
 */
package fr.brarivan.ocp.domain.boundedcontexts.history.services;

import fr.brarivan.ocp.domain.boundedcontexts.history.RepresentationMetadataSnapshot;
import fr.brarivan.ocp.domain.boundedcontexts.history.repositories.IRepresentationMetadataSnapshotRepository;
import fr.brarivan.ocp.domain.boundedcontexts.history.services.api.IRepresentationMetadataSnapshotDeletionService;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.boundedcontexts.project.Project;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.eclipse.sirius.web.domain.services.api.IMessageService;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;

/**
 * Used to delete a {@link RepresentationMetadataSnapshot}.
 */
@Service
public class RepresentationMetadataSnapshotDeletionService implements IRepresentationMetadataSnapshotDeletionService {

    private final IRepresentationMetadataSnapshotRepository representationMetadataSnapshotRepository;

    /**
     * Gives the not-found message wrapped in the Failure when the id matches no snapshot.
     */
    private final IMessageService messageService;

    /**
     * Constructor injection; requireNonNull makes a null repository or message service fail
     * immediately.
     */
    public RepresentationMetadataSnapshotDeletionService(IRepresentationMetadataSnapshotRepository representationMetadataSnapshotRepository, IMessageService messageService) {
        this.representationMetadataSnapshotRepository = Objects.requireNonNull(representationMetadataSnapshotRepository);
        this.messageService = Objects.requireNonNull(messageService);
    }

    @Override
    public IResult<Void> deleteRepresentationMetadataSnapshot(ICause cause, UUID representationDataDataSnapshotId) {
        // Absent id: no disposal, no deletion, just the not-found Failure returned below.
        Optional<RepresentationMetadataSnapshot> optionalSnapshot = this.representationMetadataSnapshotRepository.findById(representationDataDataSnapshotId);
        if (optionalSnapshot.isPresent()) {
            RepresentationMetadataSnapshot snapshot = optionalSnapshot.get();
            // The loaded instance gets dispose(cause) and is then deleted itself, which is why the
            // service looks it up instead of deleting by id.
            snapshot.dispose(cause);
            this.representationMetadataSnapshotRepository.delete(snapshot);
            return new Success<>(null);
        }
        return new Failure<>(this.messageService.notFound());
    }

	@Override
	public IResult<Void> deleteRepresentationMetadataSnapshotByProject(ICause cause, AggregateReference<Project, String> project) {
        List<RepresentationMetadataSnapshot> allRepresentationMetadataSnapshots = this.representationMetadataSnapshotRepository.findAllByProjectId(project.getId());
        // Every snapshot in the list is disposed first, and then the same list is passed to
        // deleteAll in one call.
        allRepresentationMetadataSnapshots.forEach(representationMetadataSnapshot -> representationMetadataSnapshot.dispose(cause));
        this.representationMetadataSnapshotRepository.deleteAll(allRepresentationMetadataSnapshots);
		return new Success<>(null);
	}

}
