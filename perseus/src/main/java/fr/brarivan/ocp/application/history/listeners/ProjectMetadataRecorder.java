/*
 * Records a project metadata snapshot when a newly created project gets its first owner, either a
 * user or an organization, and again whenever a project is renamed. Each handler runs after the
 * triggering transaction commits, in a new transaction of its own. It passes a cause event, a
 * timestamp and the project to the snapshot creation service. A failed result from the service is
 * logged as an error and not rethrown, so it does not roll back the listener's transaction.
 */
package fr.brarivan.ocp.application.history.listeners;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.events.OrganizationProjectOwnershipCreatedEvent;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.events.ProjectOwnershipCreatedEvent;
import fr.brarivan.ocp.domain.boundedcontexts.history.ProjectMetadataSnapshot;
import fr.brarivan.ocp.domain.boundedcontexts.history.services.api.IProjectMetadataSnapshotCreationService;

import java.util.Objects;

import org.eclipse.sirius.web.domain.boundedcontexts.project.events.ProjectCreatedEvent;
import org.eclipse.sirius.web.domain.boundedcontexts.project.events.ProjectNameUpdatedEvent;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * Listens to {@link ProjectOwnershipCreatedEvent}, {@link OrganizationProjectOwnershipCreatedEvent} and
 * {@link ProjectNameUpdatedEvent} and triggers the creation of corresponding {@link ProjectMetadataSnapshot}.
 *
 */
@Service
public class ProjectMetadataRecorder {

    private final Logger logger = LoggerFactory.getLogger(ProjectMetadataRecorder.class);

    /**
     * This is the only collaborator, and all three handlers delegate the snapshot creation to it.
     */
    private final IProjectMetadataSnapshotCreationService projectMetadataSnapshotCreationService;

    public ProjectMetadataRecorder(IProjectMetadataSnapshotCreationService projectMetadataSnapshotCreationService) {
        this.projectMetadataSnapshotCreationService = Objects.requireNonNull(projectMetadataSnapshotCreationService);
    }

    /**
     * When a project ownership is created, create a new capture of the project metadata.
     *
     * @param projectOwnershipCreatedEvent
     *            the {@link ProjectOwnershipCreatedEvent}
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @TransactionalEventListener
    public void onProjectFullyCreated(ProjectOwnershipCreatedEvent projectOwnershipCreatedEvent) {
        // Only ownership whose direct cause is a project creation is recorded. Ownership with any
        // other cause produces no snapshot. Only the immediate cause is checked, so a
        // ProjectCreatedEvent further back in the chain is not found.
        if (projectOwnershipCreatedEvent.causedBy() instanceof ProjectCreatedEvent projectCreatedEvent) {
            this.logger.debug("New project created: {}", projectCreatedEvent.project().getName());
            // The timestamp and the cause given to the service come from the project creation, not
            // from the ownership event. The first snapshot is therefore dated to when the project
            // was created.
            var at = projectCreatedEvent.createdOn();
            var project = projectCreatedEvent.project();
            IResult<ProjectMetadataSnapshot> result = this.projectMetadataSnapshotCreationService.createProjectMetadataSnapshot(projectCreatedEvent, at, project);
            // A failure is only logged. Nothing is thrown, so the handler's new transaction still
            // completes normally.
            if (result instanceof Failure<ProjectMetadataSnapshot> failure) {
                this.logger.error(failure.message());
            }
        }
    }

    /**
     * When an organization project ownership is created, create a new capture of the project metadata.
     *
     * @param organizationProjectOwnershipCreatedEvent
     *            the {@link OrganizationProjectOwnershipCreatedEvent}
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @TransactionalEventListener
    public void onProjectFullyCreated(OrganizationProjectOwnershipCreatedEvent organizationProjectOwnershipCreatedEvent) {
        // This overload handles ownership by an organization and behaves the same as the one for a
        // user. Spring dispatches each published ownership event to the overload whose parameter
        // type matches it.
        if (organizationProjectOwnershipCreatedEvent.causedBy() instanceof ProjectCreatedEvent projectCreatedEvent) {
            this.logger.debug("New project created: {}", projectCreatedEvent.project().getName());
            var at = projectCreatedEvent.createdOn();
            var project = projectCreatedEvent.project();
            IResult<ProjectMetadataSnapshot> result = this.projectMetadataSnapshotCreationService.createProjectMetadataSnapshot(projectCreatedEvent, at, project);
            if (result instanceof Failure<ProjectMetadataSnapshot> failure) {
                this.logger.error(failure.message());
            }
        }
    }

    /**
     * When a project is renamed, create a capture of the project metadata.
     *
     * @param projectNameUpdatedEvent
     *            the {@link ProjectNameUpdatedEvent}
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @TransactionalEventListener
    public void onProjectNameUpdated(ProjectNameUpdatedEvent projectNameUpdatedEvent) {
        // Unlike creation, there is no cause filter here. Every committed rename yields a
        // snapshot, dated by the rename event and recorded as caused by it.
        this.logger.debug("Project renamed: {}", projectNameUpdatedEvent.project().getName());
        var at = projectNameUpdatedEvent.createdOn();
        var project = projectNameUpdatedEvent.project();
        IResult<ProjectMetadataSnapshot> result = this.projectMetadataSnapshotCreationService.createProjectMetadataSnapshot(projectNameUpdatedEvent, at, project);
        if (result instanceof Failure<ProjectMetadataSnapshot> failure) {
            this.logger.error(failure.message());
        }
    }

}
