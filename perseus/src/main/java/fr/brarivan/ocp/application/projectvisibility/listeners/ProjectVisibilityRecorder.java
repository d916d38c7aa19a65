/*
 * Creates a visibility record for each newly created project. After the creating transaction
 * commits, the ProjectCreatedEvent handler asks the creation service for a visibility tied to the
 * project's id, passing the event and true as the third argument. A Failure message is logged as a
 * warning rather than rethrown.
 */
package fr.brarivan.ocp.application.projectvisibility.listeners;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.ProjectVisibility;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IProjectVisibilityCreationService;

import java.util.Objects;

import org.eclipse.sirius.web.domain.boundedcontexts.project.events.ProjectCreatedEvent;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * The listener to create the project visibility linked to the new project.
 */
@Service
public class ProjectVisibilityRecorder {

    private final IProjectVisibilityCreationService projectVisibilityCreationService;

    private final Logger logger = LoggerFactory.getLogger(ProjectVisibilityRecorder.class);

    public ProjectVisibilityRecorder(IProjectVisibilityCreationService projectVisibilityCreationService) {
        this.projectVisibilityCreationService = Objects.requireNonNull(projectVisibilityCreationService);
    }

    /**
     * The handler runs after commit by default, so REQUIRES_NEW opens a fresh transaction for the
     * insert. A failed creation cannot roll back the project, which is already committed.
     */
    @TransactionalEventListener
    @Transactional(propagation =  Propagation.REQUIRES_NEW)
    public void onProjectCreated(ProjectCreatedEvent projectCreatedEvent) {
        IResult<ProjectVisibility> result = this.projectVisibilityCreationService.createProjectVisibility(projectCreatedEvent, projectCreatedEvent.project().getId(), true);
        // Only Failure results are logged; the success value is discarded.
        if (result instanceof Failure<ProjectVisibility> failure) {
            this.logger.warn(failure.message());
        }
    }
}
