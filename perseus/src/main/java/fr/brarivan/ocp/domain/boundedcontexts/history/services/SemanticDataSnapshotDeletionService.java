/*
 * Deletes semantic data snapshots through the repository, either one snapshot by id or every
 * snapshot of a project. Each snapshot is disposed with the triggering cause before the repository
 * deletes it. Outcomes come back as IResult values, and the message service supplies the not-found
 * text when a single id matches nothing.
 */
package fr.brarivan.ocp.domain.boundedcontexts.history.services;

import fr.brarivan.ocp.domain.boundedcontexts.history.SemanticDataSnapshot;
import fr.brarivan.ocp.domain.boundedcontexts.history.repositories.ISemanticDataSnapshotRepository;
import fr.brarivan.ocp.domain.boundedcontexts.history.services.api.ISemanticDataSnapshotDeletionService;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.eclipse.sirius.web.domain.services.api.IMessageService;
import org.eclipse.sirius.web.domain.boundedcontexts.project.Project;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;

/**
 * Removes a single semantic data snapshot by id.
 */
@Service
public class SemanticDataSnapshotDeletionService implements ISemanticDataSnapshotDeletionService {

    private final ISemanticDataSnapshotRepository semanticDataSnapshotRepository;

    private final IMessageService messageService;

    public SemanticDataSnapshotDeletionService(ISemanticDataSnapshotRepository semanticDataSnapshotRepository, IMessageService messageService) {
        // Null collaborators are rejected here, so a missing dependency fails when the service is
        // built rather than on its first deletion.
        this.semanticDataSnapshotRepository = Objects.requireNonNull(semanticDataSnapshotRepository);
        this.messageService = Objects.requireNonNull(messageService);
    }

    /**
     * Not-found failure when absent; dispose precedes delete so the cause is recorded before
     * removal.
     */
    @Override
    public IResult<Void> deleteSemanticDataSnapshot(ICause cause, UUID semanticDataSnapshotId) {
        Optional<SemanticDataSnapshot> optionalSemanticDataSnapshot = this.semanticDataSnapshotRepository.findById(semanticDataSnapshotId);
        if (optionalSemanticDataSnapshot.isPresent()) {
            var snapshot = optionalSemanticDataSnapshot.get();
            snapshot.dispose(cause);
            this.semanticDataSnapshotRepository.delete(snapshot);
            // The result type is Void, so the Success holds null.
            return new Success<>(null);
        }
        // Reached only when no snapshot has the id, and in that case nothing is disposed or
        // deleted.
        return new Failure<>(this.messageService.notFound());
    }

    /**
     * This method never returns a Failure: a project with no snapshots yields an empty list,
     * nothing is disposed, deleteAll gets the empty list, and Success is returned.
     */
    @Override
    public IResult<Void> deleteSemanticDataSnapshotByProject(ICause cause, AggregateReference<Project, String> project) {
        List<SemanticDataSnapshot> snapshots = this.semanticDataSnapshotRepository.findAllByProjectId(project.getId());
        // Every snapshot is disposed before the batch delete, keeping the same dispose-then-delete
        // order as the single-id path.
        snapshots.forEach(snapshot -> snapshot.dispose(cause));
        this.semanticDataSnapshotRepository.deleteAll(snapshots);
        return new Success<>(null);
    }
}
