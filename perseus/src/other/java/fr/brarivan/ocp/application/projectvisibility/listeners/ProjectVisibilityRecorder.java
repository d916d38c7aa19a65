/*
 * Reacts to project-creation events by asking the creation service to record a visibility entry
 * for the new project. It passes the event, the project's id and the flag true.
 */
package fr.brarivan.ocp.application.projectvisibility.listeners;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IProjectVisibilityCreationService;

import java.util.Objects;

import org.eclipse.sirius.web.domain.boundedcontexts.project.events.ProjectCreatedEvent;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.event.TransactionalEventListener;

@Service
public class ProjectVisibilityRecorder {
    private final IProjectVisibilityCreationService projectVisibilityCreationService;

    public ProjectVisibilityRecorder(IProjectVisibilityCreationService projectVisibilityCreationService) {
        this.projectVisibilityCreationService = Objects.requireNonNull(projectVisibilityCreationService);
    }

    /**
     * A transactional event listener runs by default after the publishing transaction commits. At
     * that point the original transaction is finished, so REQUIRES_NEW opens a fresh one for the
     * creation service's writes.
     */
    @TransactionalEventListener
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void onProjectCreated(ProjectCreatedEvent projectCreatedEvent) {
        this.projectVisibilityCreationService.createProjectVisibility(projectCreatedEvent, projectCreatedEvent.project().getId(), true);
    }

}
