/*
 * Removes the visibility record of a project once that project is deleted. The handler reacts to
 * ProjectDeletedEvent and gives the deletion service both the event and an aggregate reference
 * built from the deleted project's id. A Failure result is logged as a warning instead of being
 * thrown.
 */
package fr.brarivan.ocp.application.projectvisibility.listeners;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IProjectVisibilityDeletionService;

import java.util.Objects;

import org.eclipse.sirius.web.domain.boundedcontexts.project.events.ProjectDeletedEvent;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * The listener to delete the project visibility linked to the deleted project.
 */
@Service
public class ProjectVisibilityCleaner {

    private final IProjectVisibilityDeletionService projectVisibilityDeletionService;

    private final Logger logger = LoggerFactory.getLogger(ProjectVisibilityCleaner.class);

    public ProjectVisibilityCleaner(IProjectVisibilityDeletionService projectVisibilityDeletionService) {
        this.projectVisibilityDeletionService = Objects.requireNonNull(projectVisibilityDeletionService);
    }

    /**
     * A transactional event listener runs by default after the publishing transaction commits.
     * REQUIRES_NEW gives the deletion a transaction of its own, because the original transaction
     * has already finished.
     */
    @Transactional(propagation =  Propagation.REQUIRES_NEW)
    @TransactionalEventListener
    public void onProjectDeletedEvent(ProjectDeletedEvent event) {
        String projectId = event.project().getId();
        IResult<Void> result = this.projectVisibilityDeletionService.deleteProjectVisibilityByProjectId(event, AggregateReference.to(projectId));
        // Only a Failure result is logged; any other result is ignored.
        if (result instanceof Failure<Void> failure) {
            this.logger.warn(failure.message());
        }
    }
}
