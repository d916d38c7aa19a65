/*
 * Changes the private flag of a project's existing visibility record. editProjectVisibility finds
 * the record by project id, calls updateVisibility on it with the cause and the new flag, saves it
 * and returns an empty Success. When no record exists, nothing is created and a Failure with the
 * not-found message is returned.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories.IProjectVisibilityRepository;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IProjectVisibilityUpdateService;
import fr.brarivan.ocp.domain.services.api.IOCPMessageService;

import java.util.Objects;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.stereotype.Service;

/**
 * Makes a project private or public.
 */
@Service
public class ProjectVisibilityUpdateService implements IProjectVisibilityUpdateService {

    private final IProjectVisibilityRepository projectVisibilityRepository;

    private final IOCPMessageService messageService;

    public ProjectVisibilityUpdateService(IProjectVisibilityRepository projectVisibilityRepository, IOCPMessageService messageService) {
        this.projectVisibilityRepository = Objects.requireNonNull(projectVisibilityRepository);
        this.messageService = Objects.requireNonNull(messageService);
    }

    @Override
    public IResult<Void> editProjectVisibility(ICause cause, String projectId, boolean isPrivate) {
        // The result starts as the not-found Failure and is replaced only once a record has been
        // found and saved, so the absent case needs no else branch.
        IResult<Void> result = new Failure<>(this.messageService.notFound());
        var optionalProjectVisibility = this.projectVisibilityRepository.findByProjectId(projectId);
        if (optionalProjectVisibility.isPresent()) {
            var projectVisibility = optionalProjectVisibility.get();
            projectVisibility.updateVisibility(cause, isPrivate);
            this.projectVisibilityRepository.save(projectVisibility);
            // A Void result can only hold null, so the Success carries no value.
            result = new Success<>(null);
        }
        return result;
    }
}
