/*
 * Deletes representation content snapshots, singly by id or all of a project at once. Each path
 * loads the snapshots, hands them the cause through dispose, and then deletes them through the
 * repository. Only the by-id path can fail, when no snapshot has that id.
 */
package fr.brarivan.ocp.domain.boundedcontexts.history.services;

import fr.brarivan.ocp.domain.boundedcontexts.history.RepresentationContentSnapshot;
import fr.brarivan.ocp.domain.boundedcontexts.history.repositories.IRepresentationContentSnapshotRepository;
import fr.brarivan.ocp.domain.boundedcontexts.history.services.api.IRepresentationContentSnapshotDeletionService;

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
 * Used to delete a {@link RepresentationContentSnapshot}.
 */
@Service
public class RepresentationContentSnapshotDeletionService implements IRepresentationContentSnapshotDeletionService {

    private final IRepresentationContentSnapshotRepository representationContentSnapshotRepository;

    /**
     * Source of the not-found message carried by the Failure for an unknown snapshot id.
     */
    private final IMessageService messageService;

    /**
     * Both collaborators come from Spring injection, and requireNonNull rejects a missing one when
     * the service is built.
     */
    public RepresentationContentSnapshotDeletionService(IRepresentationContentSnapshotRepository representationContentSnapshotRepository, IMessageService messageService) {
        this.representationContentSnapshotRepository = Objects.requireNonNull(representationContentSnapshotRepository);
        this.messageService = Objects.requireNonNull(messageService);
    }

    @Override
    public IResult<Void> deleteRepresentationContentSnapshot(ICause cause, UUID representationContentSnapshotId) {
        // If the id is absent, neither dispose nor delete runs and the method returns the
        // not-found Failure.
        Optional<RepresentationContentSnapshot> optionalSnapshot = this.representationContentSnapshotRepository.findById(representationContentSnapshotId);
        if (optionalSnapshot.isPresent()) {
            RepresentationContentSnapshot snapshot = optionalSnapshot.get();
            // The snapshot is fetched first so that the instance receiving dispose(cause) is the
            // same one handed to delete. A plain deleteById would skip dispose.
            snapshot.dispose(cause);
            this.representationContentSnapshotRepository.delete(snapshot);
            return new Success<>(null);
        }
        return new Failure<>(this.messageService.notFound());
    }

	@Override
	public IResult<Void> deleteRepresentationContentSnapshotByProject(ICause cause, AggregateReference<Project, String> project) {
        List<RepresentationContentSnapshot> allRepresentationContentSnapshots = this.representationContentSnapshotRepository.findAllByProjectId(project.getId());
        // Disposal covers the whole list before deleteAll is called on that same list.
        allRepresentationContentSnapshots.forEach(representationContentSnapshot -> representationContentSnapshot.dispose(cause));
        this.representationContentSnapshotRepository.deleteAll(allRepresentationContentSnapshots);
        return new Success<>(null);
	}

}
