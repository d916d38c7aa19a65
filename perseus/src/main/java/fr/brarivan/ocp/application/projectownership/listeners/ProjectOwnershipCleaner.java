/*
 * Removes a project's ownership records once its deletion has been committed. Spring hands the
 * ProjectDeletedEvent to the listener after the publishing transaction commits. The listener then
 * passes the event, as the cause, and an aggregate reference to the project id to the ownership
 * deletion service.
 */
package fr.brarivan.ocp.application.projectownership.listeners;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories.ITeamRepository;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IProjectOwnershipDeletionService;

import java.util.Objects;

import org.eclipse.sirius.web.domain.boundedcontexts.project.events.ProjectDeletedEvent;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.event.TransactionalEventListener;

@Service
public class ProjectOwnershipCleaner {

    private final IProjectOwnershipDeletionService projectOwnershipDeletionService;

    public ProjectOwnershipCleaner(IProjectOwnershipDeletionService projectOwnershipDeletionService, ITeamRepository teamRepository) {
        this.projectOwnershipDeletionService = Objects.requireNonNull(projectOwnershipDeletionService);
    }

    /**
     * A new transaction is required because the one that published the event has already finished
     * when this runs, so the deletion writes would otherwise have no active transaction.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @TransactionalEventListener
    public void onProjectDeletedEvent(ProjectDeletedEvent event) {
        var projectId = event.project().getId();
        this.projectOwnershipDeletionService.deleteProjectOwnershipByProjectId(event, AggregateReference.to(projectId));
    }
}
