/*
 * Restores a project's metadata from a stored snapshot, given either directly or by project id and
 * timestamp. restoreAt looks the snapshot up through the snapshot search service and passes it to
 * restore; a missing snapshot becomes a Failure carrying the message service's not-found message.
 * restore applies the snapshot through the project update service as a rename and reports Success.
 * Both entry points run in a transaction.
 */
package fr.brarivan.ocp.application.history.services;

import fr.brarivan.ocp.application.history.services.api.IProjectMetadataRestoreApplicationService;
import fr.brarivan.ocp.domain.boundedcontexts.history.ProjectMetadataSnapshot;
import fr.brarivan.ocp.domain.boundedcontexts.history.services.api.IProjectMetadataSnapshotSearchService;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.boundedcontexts.project.services.api.IProjectUpdateService;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.eclipse.sirius.web.domain.services.api.IMessageService;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Application service used to restore a project metadata snapshot.
 *
 */
@Service
public class ProjectMetadataRestoreApplicationService implements IProjectMetadataRestoreApplicationService {

    private final IProjectMetadataSnapshotSearchService projectMetadataSnapshotSearchService;

    private final IProjectUpdateService projectUpdateService;

    private final IMessageService messageService;

    /**
     * Every dependency is required; passing null for any of them fails construction with a
     * NullPointerException.
     */
    public ProjectMetadataRestoreApplicationService(IProjectMetadataSnapshotSearchService projectMetadataSnapshotSearchService,
                                                    IProjectUpdateService projectUpdateService, IMessageService messageService) {
        this.projectMetadataSnapshotSearchService = Objects.requireNonNull(projectMetadataSnapshotSearchService);
        this.projectUpdateService = Objects.requireNonNull(projectUpdateService);
        this.messageService = Objects.requireNonNull(messageService);
    }

    @Override
    @Transactional
    public IResult<Void> restore(ICause cause, ProjectMetadataSnapshot projectMetadataSnapshot) {
        // The project to change is taken from the snapshot itself, so restore needs no separate
        // project id from the caller.
        var projectId = projectMetadataSnapshot.getProject().getId();

         // Only restore the name of the project for now
        String projectNameToRestore = projectMetadataSnapshot.getProjectName();
        // The caller's cause is handed to the update service unchanged along with the project id
        // and the snapshot's name.
        this.projectUpdateService.renameProject(cause, projectId, projectNameToRestore);

        // The result type is Void, so Success wraps null; there is no value to return.
        return new Success<>(null);
    }

    @Override
    @Transactional
    public IResult<Void> restoreAt(ICause cause, String projectId, Instant timestamp) {
        // An empty Optional means the search service holds no snapshot for this project at this
        // timestamp.
        Optional<ProjectMetadataSnapshot> optionalSnapshot = this.projectMetadataSnapshotSearchService.findByProjectIdAndTimestamp(projectId, timestamp);
        if (optionalSnapshot.isPresent()) {
            return this.restore(cause, optionalSnapshot.get());
        } else {
            // A missing snapshot is reported as a Failure rather than an exception, and nothing is
            // renamed.
            return new Failure<>(this.messageService.notFound());
        }
    }
}
