/*
 * Builds a project metadata snapshot from a creation instant and a project, stores it through the
 * snapshot repository and hands it back wrapped in a Success.
 */
package fr.brarivan.ocp.domain.boundedcontexts.history.services;

import fr.brarivan.ocp.domain.boundedcontexts.history.ProjectMetadataSnapshot;
import fr.brarivan.ocp.domain.boundedcontexts.history.repositories.IProjectMetadataSnapshotRepository;
import fr.brarivan.ocp.domain.boundedcontexts.history.services.api.IProjectMetadataSnapshotCreationService;

import java.time.Instant;
import java.util.Objects;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.boundedcontexts.project.Project;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.stereotype.Service;

@Service
public class ProjectMetadataSnapshotCreationService implements IProjectMetadataSnapshotCreationService {

    private final IProjectMetadataSnapshotRepository projectMetadataSnapshotRepository;

    public ProjectMetadataSnapshotCreationService(IProjectMetadataSnapshotRepository projectMetadataSnapshotRepository) {
        this.projectMetadataSnapshotRepository = Objects.requireNonNull(projectMetadataSnapshotRepository);
    }

    @Override
    public IResult<ProjectMetadataSnapshot> createProjectMetadataSnapshot(ICause cause, Instant createdOn, Project project) {
        // The builder takes the cause only at build time, after createdOn and project are set. The
        // result here is always a Success; an exception from build or save reaches the caller
        // instead of becoming a Failure.
        final ProjectMetadataSnapshot snapshot = ProjectMetadataSnapshot.newProjectMetadataSnapshot().createdOn(createdOn).project(project).build(cause);
        this.projectMetadataSnapshotRepository.save(snapshot);
        return new Success<>(snapshot);
    }
}
