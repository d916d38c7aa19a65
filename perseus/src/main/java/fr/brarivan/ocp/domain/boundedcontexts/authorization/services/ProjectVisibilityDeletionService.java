/*
 * Deletes the visibility record of a project, looked up by the project's id. It returns a Failure
 * with the message service's not-found text when no record exists. Otherwise it disposes the
 * record with the given cause, deletes it, and returns a Success holding null.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.ProjectVisibility;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories.IProjectVisibilityRepository;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IProjectVisibilityDeletionService;

import java.util.Objects;
import java.util.Optional;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.boundedcontexts.project.Project;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.eclipse.sirius.web.domain.services.api.IMessageService;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;

/**
 * Used to manage project visibilities.
 *
 */
@Service
public class ProjectVisibilityDeletionService implements IProjectVisibilityDeletionService {
    private final IProjectVisibilityRepository projectVisibilityRepository;

    private final IMessageService messageService;

    public ProjectVisibilityDeletionService(IProjectVisibilityRepository projectVisibilityRepository, IMessageService messageService) {
        this.projectVisibilityRepository = Objects.requireNonNull(projectVisibilityRepository);
        this.messageService = Objects.requireNonNull(messageService);
    }

    @Override
    public IResult<Void> deleteProjectVisibilityByProjectId(ICause cause, AggregateReference<Project, String> project) {
        // Failure is the default, so only the branch that finds a record turns the result into a
        // Success.
        IResult<Void> result = new Failure<>(this.messageService.notFound());
        Optional<ProjectVisibility> optionalProjectVisibility = this.projectVisibilityRepository.findByProjectId(project.getId());
        if (optionalProjectVisibility.isPresent()) {
            ProjectVisibility projectVisibility = optionalProjectVisibility.get();
            // The loaded entity is disposed with the caller's cause before it is handed to the
            // repository for deletion.
            projectVisibility.dispose(cause);
            this.projectVisibilityRepository.delete(projectVisibility);
            result = new Success<>(null);
        }
        return result;
    }
}
