/*
 * Removes the organization ownership records of a project after that project has been deleted. The
 * listener fires only once the deleting transaction has committed, and it works in a new
 * transaction. The project deletion therefore stays committed even if this cleanup fails. Such
 * failures come back as a Failure result and are only logged as warnings.
 */
package fr.brarivan.ocp.application.organization.listeners;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IOrganizationProjectOwnershipDeletionService;

import java.util.Objects;

import org.eclipse.sirius.web.domain.boundedcontexts.project.events.ProjectDeletedEvent;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.event.TransactionalEventListener;

@Service
public class OrganizationProjectOwnershipCleaner {

    private final IOrganizationProjectOwnershipDeletionService organizationProjectOwnershipDeletionService;

    private final Logger logger = LoggerFactory.getLogger(OrganizationProjectOwnershipCleaner.class);


    public OrganizationProjectOwnershipCleaner(IOrganizationProjectOwnershipDeletionService organizationProjectOwnershipDeletionService) {
        this.organizationProjectOwnershipDeletionService = Objects.requireNonNull(organizationProjectOwnershipDeletionService);
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @TransactionalEventListener
    public void onProjectDeletedEvent(ProjectDeletedEvent event) {
        String projectId = event.project().getId();
        // The project deletion event is handed on as the cause of this ownership deletion, and the
        // ownership is found by project id.
        IResult<Void> result = this.organizationProjectOwnershipDeletionService.deleteOrganizationProjectOwnershipByProjectId(event, projectId);
        if(result instanceof Failure<Void> failure) {
            this.logger.warn(failure.message());
        }
    }
}
