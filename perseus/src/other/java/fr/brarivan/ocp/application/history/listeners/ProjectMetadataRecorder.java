/*
 * Records a project metadata snapshot when a project is created and each time it is renamed.
 * Creation is caught through the ownership event rather than the project creation event, and only
 * when that ownership was caused by a project creation; the snapshot then uses the creation event
 * as cause, along with its timestamp and project. Failures returned by the snapshot service are
 * logged, not rethrown.
 */
package fr.brarivan.ocp.application.history.listeners;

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
 * Intercepts project-related events to run project data snapshot logic.
 *
 */
@Service
public class ProjectMetadataRecorder {
	private final Logger logger = LoggerFactory.getLogger(ProjectMetadataRecorder.class);

	private final IProjectMetadataSnapshotCreationService projectMetadataSnapshotCreationService;

	public ProjectMetadataRecorder(IProjectMetadataSnapshotCreationService projectMetadataSnapshotCreationService) {
		this.projectMetadataSnapshotCreationService = Objects.requireNonNull(projectMetadataSnapshotCreationService);
	}

	/**
	 * Runs after the publishing transaction commits, in a new transaction of its own so the
	 * snapshot can still be written.
	 */
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	@TransactionalEventListener
	public void onProjectFullyCreated(ProjectOwnershipCreatedEvent projectOwnershipCreatedEvent) {
		// Ownership events with any other cause are ignored, so no snapshot is taken for them.
		if (projectOwnershipCreatedEvent.causedBy() instanceof ProjectCreatedEvent projectCreatedEvent) {
			logger.debug("New project created: {}", projectCreatedEvent.project().getName());
			IResult<ProjectMetadataSnapshot> result = this.projectMetadataSnapshotCreationService.createProjectMetadataSnapshot(projectCreatedEvent, projectCreatedEvent.createdOn(), projectCreatedEvent.project());
			if (result instanceof Failure<ProjectMetadataSnapshot> failure) {
				logger.error(failure.message());
			}
		}
	}

	@Transactional(propagation = Propagation.REQUIRES_NEW)
	@TransactionalEventListener
	public void onProjectNameUpdated(ProjectNameUpdatedEvent projectNameUpdatedEvent) {
		// The rename event supplies the cause, the timestamp and the project state that the
		// snapshot records.
		logger.debug("Project renamed: {}", projectNameUpdatedEvent.project().getName());
		IResult<ProjectMetadataSnapshot> result = this.projectMetadataSnapshotCreationService.createProjectMetadataSnapshot(projectNameUpdatedEvent, projectNameUpdatedEvent.createdOn(), projectNameUpdatedEvent.project());
		if (result instanceof Failure<ProjectMetadataSnapshot> failure) {
			logger.error(failure.message());
		}
	}
}
