/*
 * Removes one project metadata snapshot by id: it loads the snapshot, disposes it with the given
 * cause, then deletes it through the repository.
 */
package fr.brarivan.ocp.domain.boundedcontexts.history.services;

import fr.brarivan.ocp.domain.boundedcontexts.history.ProjectMetadataSnapshot;
import fr.brarivan.ocp.domain.boundedcontexts.history.repositories.IProjectMetadataSnapshotRepository;
import fr.brarivan.ocp.domain.boundedcontexts.history.services.api.IProjectMetadataSnapshotDeletionService;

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
public class ProjectMetadataSnapshotDeletionService implements IProjectMetadataSnapshotDeletionService {

    private final IProjectMetadataSnapshotRepository projectMetadataSnapshotRepository;

    private final IMessageService messageService;

    public ProjectMetadataSnapshotDeletionService(IProjectMetadataSnapshotRepository projectMetadataSnapshotRepository, IMessageService messageService) {
        this.projectMetadataSnapshotRepository = Objects.requireNonNull(projectMetadataSnapshotRepository);
        this.messageService = Objects.requireNonNull(messageService);
    }

    @Override
    public IResult<Void> deleteProjectMetadataSnapshot(ICause cause, UUID projectMetadataSnapshotId) {
        // A missing id deletes nothing and yields a Failure built from the not-found message, so
        // callers can tell an absent snapshot from a completed deletion.
        final Optional<ProjectMetadataSnapshot> optionalSnapshot = projectMetadataSnapshotRepository.findById(projectMetadataSnapshotId);
        if (optionalSnapshot.isPresent()) {
            final ProjectMetadataSnapshot snapshot = optionalSnapshot.get();
            // dispose needs the loaded entity and runs before delete, so the cause reaches the
            // snapshot while it is still in the store; the deletion then uses that same instance.
            snapshot.dispose(cause);
            projectMetadataSnapshotRepository.delete(snapshot);
            return new Success<>(null);
        } else {
            return new Failure<>(this.messageService.notFound());
        }
    }
}
