/*
 * Removes project metadata snapshots, either one by id or all those belonging to a project, and
 * reports the outcome as an IResult. Both paths load the entities, call dispose with the given
 * cause on each, and then delete those same instances through the repository. The repository and
 * the message service are the only state, and both are set once in the constructor.
 */
package fr.brarivan.ocp.domain.boundedcontexts.history.services;

import fr.brarivan.ocp.domain.boundedcontexts.history.ProjectMetadataSnapshot;
import fr.brarivan.ocp.domain.boundedcontexts.history.repositories.IProjectMetadataSnapshotRepository;
import fr.brarivan.ocp.domain.boundedcontexts.history.services.api.IProjectMetadataSnapshotDeletionService;
import fr.brarivan.ocp.domain.services.api.IOCPMessageService;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.boundedcontexts.project.Project;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;

/**
 * Used to delete a {@link ProjectMetadataSnapshot}.
 */
@Service
public class ProjectMetadataSnapshotDeletionService implements IProjectMetadataSnapshotDeletionService {

    private final IProjectMetadataSnapshotRepository projectMetadataSnapshotRepository;

    /**
     * Supplies the not-found message placed in the Failure when an id matches no snapshot.
     */
    private final IOCPMessageService messageService;

    /**
     * Both collaborators are injected by Spring, and requireNonNull makes a missing one fail at
     * construction rather than on first use.
     */
    public ProjectMetadataSnapshotDeletionService(IProjectMetadataSnapshotRepository projectMetadataSnapshotRepository, IOCPMessageService messageService) {
        this.projectMetadataSnapshotRepository = Objects.requireNonNull(projectMetadataSnapshotRepository);
        this.messageService = Objects.requireNonNull(messageService);
    }

    @Override
    public IResult<Void> deleteProjectMetadataSnapshot(ICause cause, UUID projectMetadataSnapshotId) {
        // An unknown id skips disposal and deletion entirely and falls through to the not-found
        // Failure.
        Optional<ProjectMetadataSnapshot> optionalSnapshot = this.projectMetadataSnapshotRepository.findById(projectMetadataSnapshotId);
        if (optionalSnapshot.isPresent()) {
            ProjectMetadataSnapshot snapshot = optionalSnapshot.get();
            // The entity is fetched rather than deleted by id, so that dispose(cause) runs on the
            // very instance that is then passed to delete.
            snapshot.dispose(cause);
            this.projectMetadataSnapshotRepository.delete(snapshot);
            return new Success<>(null);
        }
        return new Failure<>(this.messageService.notFound());
    }

	@Override
	public IResult<Void> deleteProjectMetadataSnapshotByProject(ICause cause, AggregateReference<Project, String> project) {
        List<ProjectMetadataSnapshot> allProjectMetadataSnapshots = this.projectMetadataSnapshotRepository.findByProjectId(project.getId());
        // Every snapshot receives dispose(cause) before any is deleted, and the same list is then
        // handed to deleteAll.
        allProjectMetadataSnapshots.forEach(projectMetadataSnapshot -> projectMetadataSnapshot.dispose(cause));
        this.projectMetadataSnapshotRepository.deleteAll(allProjectMetadataSnapshots);
        return new Success<>(null);
	}

}
