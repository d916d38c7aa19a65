/*
 * Creates a project's visibility record and refuses a second one for the same project.
 * createProjectVisibility first looks the project id up in the repository. Only when nothing is
 * found does it build and save a new ProjectVisibility and return it in a Success. If a record
 * already exists, it returns a Failure with the message service's already-exists text.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.ProjectVisibility;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories.IProjectVisibilityRepository;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IProjectVisibilityCreationService;
import fr.brarivan.ocp.domain.services.api.IOCPMessageService;

import java.util.Objects;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;

/**
 * Records the visibility of a project; a project has one visibility at most.
 */
@Service
public class ProjectVisibilityCreationService implements IProjectVisibilityCreationService {

    private final IProjectVisibilityRepository projectVisibilityRepository;

    private final IOCPMessageService messageService;

    public ProjectVisibilityCreationService(IProjectVisibilityRepository projectVisibilityRepository, IOCPMessageService messageService) {
        this.projectVisibilityRepository = Objects.requireNonNull(projectVisibilityRepository);
        this.messageService = Objects.requireNonNull(messageService);
    }

    @Override
    public IResult<ProjectVisibility> createProjectVisibility(ICause cause, String id, boolean isPrivate) {
        IResult<ProjectVisibility> result;
        // Whatever isPrivate says, an id that already has a stored visibility is refused; this
        // method never changes an existing record.
        if (this.projectVisibilityRepository.findByProjectId(id).isPresent()) {
            result = new Failure<>(this.messageService.alreadyExists());
        } else {
            // The project is referenced by its String id alone through AggregateReference, and
            // build receives the cause of the request.
            ProjectVisibility projectVisibility = ProjectVisibility.newProjectVisibility()
                    .project(AggregateReference.to(id))
                    .isPrivate(isPrivate)
                    .build(cause);
            this.projectVisibilityRepository.save(projectVisibility);
            // The Success carries the same instance that was passed to save.
            result = new Success<>(projectVisibility);
        }
        return result;
    }
}
