/*
 * Validates a role name and, if it is neither blank nor already used, builds a ProjectRole with
 * the given permissions and the cause, saves it and returns it. Each rejection is reported as a
 * Failure carrying a message rather than as an exception.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.ProjectPermission;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.ProjectRole;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories.IProjectRoleRepository;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IProjectRoleCreationService;
import fr.brarivan.ocp.domain.services.api.IOCPMessageService;

import java.util.List;
import java.util.Objects;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.stereotype.Service;

/**
 * Creates project roles; their names are unique.
 */
@Service
public class ProjectRoleCreationService implements IProjectRoleCreationService {

    private final IProjectRoleRepository projectRoleRepository;

    private final IOCPMessageService messageService;

    public ProjectRoleCreationService(IProjectRoleRepository projectRoleRepository, IOCPMessageService messageService) {
        this.projectRoleRepository = Objects.requireNonNull(projectRoleRepository);
        this.messageService = Objects.requireNonNull(messageService);
    }

    @Override
    public IResult<ProjectRole> createProjectRole(ICause cause, String name, List<ProjectPermission> permissions) {
        IResult<ProjectRole> result;
        // Checked first so the repository is never queried with null or a blank name; "  " counts
        // as blank.
        if (name == null || name.isBlank()) {
            result = new Failure<>(this.messageService.cannotBeBlank());
        } else if (this.projectRoleRepository.findByName(name).isPresent()) {
            result = new Failure<>(this.messageService.alreadyExists());
        } else {
            // The permissions list is passed to the builder as received.
            ProjectRole projectRole = ProjectRole.newProjectRole().name(name).projectPermissions(permissions).build(cause);
            this.projectRoleRepository.save(projectRole);
            result = new Success<>(projectRole);
        }
        return result;
    }
}
