/*
 * Deletes one representation metadata snapshot by id. The snapshot is fetched first, so an unknown
 * id gives a not-found Failure rather than a delete of nothing. A found snapshot is handed the
 * cause through dispose and is then removed through the repository, and the result holds no value.
 */
package fr.brarivan.ocp.domain.boundedcontexts.history.services;

import fr.brarivan.ocp.domain.boundedcontexts.history.RepresentationMetadataSnapshot;
import fr.brarivan.ocp.domain.boundedcontexts.history.repositories.IRepresentationMetadataSnapshotRepository;
import fr.brarivan.ocp.domain.boundedcontexts.history.services.api.IRepresentationMetadataSnapshotDeletionService;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.eclipse.sirius.web.domain.services.api.IMessageService;
import org.springframework.stereotype.Service;

@Service
public class RepresentationMetadataSnapshotDeletionService implements IRepresentationMetadataSnapshotDeletionService {

    private final IRepresentationMetadataSnapshotRepository representationMetadataSnapshotRepository;

    private final IMessageService messageService;

    public RepresentationMetadataSnapshotDeletionService(IRepresentationMetadataSnapshotRepository representationMetadataSnapshotRepository, IMessageService messageService) {
        this.representationMetadataSnapshotRepository = Objects.requireNonNull(representationMetadataSnapshotRepository);
        this.messageService = Objects.requireNonNull(messageService);
    }

    /**
     * On success, the Void result carries null. Only the Success or Failure type tells the caller
     * whether a snapshot was removed.
     */
    @Override
    public IResult<Void> deleteRepresentationMetadataSnapshot(ICause cause, UUID representationMetadataSnapshotId) {
        Optional<RepresentationMetadataSnapshot> optionalRepresentationMetadataSnapshot = this.representationMetadataSnapshotRepository.findById(representationMetadataSnapshotId);
        if (optionalRepresentationMetadataSnapshot.isPresent()) {
            var snapshot = optionalRepresentationMetadataSnapshot.get();
            // The cause is passed to dispose on the loaded snapshot before the repository delete,
            // so dispose works on the very instance that is then deleted.
            snapshot.dispose(cause);
            this.representationMetadataSnapshotRepository.delete(snapshot);
            return new Success<>(null);
        }
        // This path is reached only when no snapshot has the given id, and the repository is not
        // asked to delete anything.
        return new Failure<>(this.messageService.notFound());
    }
}
