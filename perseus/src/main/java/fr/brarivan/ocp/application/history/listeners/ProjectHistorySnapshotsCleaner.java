/*
 * When a project deletion has been committed, removes the project's history snapshots by giving
 * the same project reference to four deletion services, one each for representation content,
 * representation metadata, project metadata and semantic data snapshots. The listener runs in a
 * new transaction of its own, and the services are called in that fixed order. None of their
 * results is inspected, so nothing here reports whether a deletion succeeded.
 */
package fr.brarivan.ocp.application.history.listeners;

import fr.brarivan.ocp.domain.boundedcontexts.history.services.api.IProjectMetadataSnapshotDeletionService;
import fr.brarivan.ocp.domain.boundedcontexts.history.services.api.IRepresentationContentSnapshotDeletionService;
import fr.brarivan.ocp.domain.boundedcontexts.history.services.api.IRepresentationMetadataSnapshotDeletionService;
import fr.brarivan.ocp.domain.boundedcontexts.history.services.api.ISemanticDataSnapshotDeletionService;

import java.util.Objects;

import org.eclipse.sirius.web.domain.boundedcontexts.project.Project;
import org.eclipse.sirius.web.domain.boundedcontexts.project.events.ProjectDeletedEvent;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * Delete all project metadata snapshots and snapshots of a project once it is deleted.
 *
 */
@Service
public class ProjectHistorySnapshotsCleaner {

    private final IProjectMetadataSnapshotDeletionService projectMetadataSnapshotDeletionService;

    private final IRepresentationContentSnapshotDeletionService representationContentSnapshotDeletionService;

    private final IRepresentationMetadataSnapshotDeletionService representationMetadataSnapshotDeletionService;
    private final ISemanticDataSnapshotDeletionService semanticDataSnapshotDeletionService;

    public ProjectHistorySnapshotsCleaner(IProjectMetadataSnapshotDeletionService projectMetadataSnapshotDeletionService,
            IRepresentationContentSnapshotDeletionService representationContentSnapshotDeletionService, IRepresentationMetadataSnapshotDeletionService representationMetadataSnapshotDeletionService,
            ISemanticDataSnapshotDeletionService semanticDataSnapshotDeletionService) {
        // Every collaborator is null-checked here, so a missing dependency fails at construction
        // rather than at the first project deletion.
        this.projectMetadataSnapshotDeletionService = Objects.requireNonNull(projectMetadataSnapshotDeletionService);
        this.representationContentSnapshotDeletionService = Objects.requireNonNull(representationContentSnapshotDeletionService);
        this.representationMetadataSnapshotDeletionService = Objects.requireNonNull(representationMetadataSnapshotDeletionService);
        this.semanticDataSnapshotDeletionService = Objects.requireNonNull(semanticDataSnapshotDeletionService);
    }

    /**
     * Whenever a project is deleted, delete all its project metadata snapshots, and all snapshots related to it.
     *
     * @param event
     *            the {@link ProjectDeletedEvent}
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @TransactionalEventListener
    public void onProjectDeletedEvent(ProjectDeletedEvent event) {
        // Only the id of the deleted project is kept. The services receive a reference to it, not
        // the deleted entity.
        var projectId = event.project().getId();
        // The explicit type arguments type the reference as a Project keyed by a String id. This
        // one reference object is shared by all four calls.
        final var project = AggregateReference.<Project, String> to(projectId);

        // The deletion event is passed as the cause of each deletion. An unchecked exception from
        // one call would skip the later calls and roll back this listener's new transaction,
        // following Spring's default rollback rule.
        this.representationContentSnapshotDeletionService.deleteRepresentationContentSnapshotByProject(event, project);
        this.representationMetadataSnapshotDeletionService.deleteRepresentationMetadataSnapshotByProject(event, project);
        this.projectMetadataSnapshotDeletionService.deleteProjectMetadataSnapshotByProject(event, project);
        this.semanticDataSnapshotDeletionService.deleteSemanticDataSnapshotByProject(event, project);
    }
}
