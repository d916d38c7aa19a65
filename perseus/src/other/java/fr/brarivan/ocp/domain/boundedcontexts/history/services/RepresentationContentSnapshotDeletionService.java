/*
 * Deletes one representation content snapshot by id. The snapshot is loaded from the repository
 * first, so a missing id becomes a not-found Failure instead of a silent no-op. When it exists, it
 * receives the cause through dispose and is then removed through the repository.
 */
package fr.brarivan.ocp.domain.boundedcontexts.history.services;

import fr.brarivan.ocp.domain.boundedcontexts.history.RepresentationContentSnapshot;
import fr.brarivan.ocp.domain.boundedcontexts.history.repositories.IRepresentationContentSnapshotRepository;
import fr.brarivan.ocp.domain.boundedcontexts.history.services.api.IRepresentationContentSnapshotDeletionService;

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
public class RepresentationContentSnapshotDeletionService implements IRepresentationContentSnapshotDeletionService {

    private final IRepresentationContentSnapshotRepository representationContentSnapshotRepository;

    private final IMessageService messageService;

    public RepresentationContentSnapshotDeletionService(IRepresentationContentSnapshotRepository representationContentSnapshotRepository, IMessageService messageService) {
        this.representationContentSnapshotRepository = Objects.requireNonNull(representationContentSnapshotRepository);
        this.messageService = Objects.requireNonNull(messageService);
    }

    /**
     * The result type is Void, so success carries a null value and callers should look only at
     * whether the result is a Success or a Failure.
     */
    @Override
    public IResult<Void> deleteRepresentationContentSnapshot(ICause cause, UUID representationContentSnapshotId) {
        Optional<RepresentationContentSnapshot> optionalRepresentationContentSnapshot = this.representationContentSnapshotRepository.findById(representationContentSnapshotId);
        if (optionalRepresentationContentSnapshot.isPresent()) {
            var snapshot = optionalRepresentationContentSnapshot.get();
            // dispose is called with the cause on the loaded instance before delete, so it acts on
            // the same object that is then passed to the repository for removal.
            snapshot.dispose(cause);
            this.representationContentSnapshotRepository.delete(snapshot);
            return new Success<>(null);
        }
        // This path is reached only when findById returns empty, and nothing is deleted.
        return new Failure<>(this.messageService.notFound());
    }
}
