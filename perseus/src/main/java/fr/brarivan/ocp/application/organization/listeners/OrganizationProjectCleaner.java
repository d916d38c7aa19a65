/*
 * Deletes a project once its ownership by an organization has been deleted, but only when that
 * ownership deletion was caused by a DeleteOrganizationInput. The handler runs after the
 * triggering transaction commits and works in a new transaction of its own. As a result, a failed
 * project deletion is only logged as a warning and cannot undo the organization deletion.
 */
package fr.brarivan.ocp.application.organization.listeners;

import fr.brarivan.ocp.application.organization.dto.DeleteOrganizationInput;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.events.OrganizationProjectOwnershipDeletedEvent;

import java.util.Objects;

import org.eclipse.sirius.web.domain.boundedcontexts.project.services.api.IProjectDeletionService;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * Performs some cleanup when an organization is deleted.
 */
@Service
public class OrganizationProjectCleaner {

    private IProjectDeletionService projectDeletionService;

    private final Logger logger = LoggerFactory.getLogger(OrganizationProjectCleaner.class);

    public OrganizationProjectCleaner(IProjectDeletionService projectDeletionService) {
        this.projectDeletionService = Objects.requireNonNull(projectDeletionService);
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @TransactionalEventListener
    public void onOrganizationProjectOwnershipDeletedEvent(OrganizationProjectOwnershipDeletedEvent event) {
        // If the ownership was removed for any other cause, the project is left in place.
        if(event.causedBy() instanceof DeleteOrganizationInput) {
            String projectId = event.organizationProjectOwnership().getProject().getId();

            // The ownership event is passed on as the cause of the project deletion.
            IResult<Void> result = this.projectDeletionService.deleteProject(event, projectId);
            if (result instanceof Failure<Void> failure) {
                this.logger.warn(failure.message());
            }
        }
    }
}
