/*
 * Records the creating account as an owner of each newly created project. It listens for
 * project-created events after the publishing transaction commits. In a new transaction of its
 * own, it then passes the event, the project id and the current account id to the ownership
 * creation service.
 */
package fr.brarivan.ocp.application.projectownership.listeners;

import fr.brarivan.ocp.domain.boundedcontexts.account.AccountIdProvider;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IProjectOwnershipCreationService;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.web.domain.boundedcontexts.project.events.ProjectCreatedEvent;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.event.TransactionalEventListener;

@Service
public class ProjectOwnershipRecorder {
    private final IProjectOwnershipCreationService projectOwnershipCreationService;

    public ProjectOwnershipRecorder(IProjectOwnershipCreationService projectOwnershipCreationService) {
        this.projectOwnershipCreationService = Objects.requireNonNull(projectOwnershipCreationService);
    }

    /**
     * A new transaction is required because the publishing one has already committed when an
     * after-commit listener runs; a failure here does not roll back the project creation.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @TransactionalEventListener
    public void onProjectCreated(ProjectCreatedEvent projectCreatedEvent) {
        // The owner is whoever is current on the thread handling the event, so the creator's
        // account must still be current when the listener runs.
        UUID accountId = AccountIdProvider.getCurrentAccount().getId();
        this.projectOwnershipCreationService.createProjectOwnership(projectCreatedEvent, projectCreatedEvent.project().getId(),
                accountId);
    }
}
