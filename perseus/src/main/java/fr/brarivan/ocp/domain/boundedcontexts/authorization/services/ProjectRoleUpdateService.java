/*
 * Loads a project role by id, applies the new permission list to it with the cause, and saves it
 * back. An unknown id yields a not-found Failure and no write.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.ProjectPermission;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories.IProjectRoleRepository;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IProjectRoleUpdateService;
import fr.brarivan.ocp.domain.services.api.IOCPMessageService;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.stereotype.Service;

/**
 * Replaces the permissions of a project role.
 */
@Service
public class ProjectRoleUpdateService implements IProjectRoleUpdateService {

    private final IProjectRoleRepository projectRoleRepository;

    private final IOCPMessageService messageService;

    public ProjectRoleUpdateService(IProjectRoleRepository projectRoleRepository, IOCPMessageService messageService) {
        this.projectRoleRepository = Objects.requireNonNull(projectRoleRepository);
        this.messageService = Objects.requireNonNull(messageService);
    }

    @Override
    public IResult<Void> updateProjectPermissions(ICause cause, UUID projectRoleId, List<ProjectPermission> permissions) {
        // Defaults to the not-found failure, which is returned unchanged when findById is empty.
        IResult<Void> result = new Failure<>(this.messageService.notFound());
        var optionalProjectRole = this.projectRoleRepository.findById(projectRoleId);
        if (optionalProjectRole.isPresent()) {
            var projectRole = optionalProjectRole.get();
            // Changes only the loaded aggregate in memory; the save on the next line is what
            // writes it, so dropping that save would lose the update.
            projectRole.updateProjectPermissions(cause, permissions);
            this.projectRoleRepository.save(projectRole);
            // Success with no value, as the caller already holds the role id.
            result = new Success<>(null);
        }
        return result;
    }
}
