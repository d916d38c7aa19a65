/*
 * Creates a named role with a list of permissions and stores it, reporting the outcome as an
 * IResult instead of throwing. The name is checked in order, blank first and then uniqueness in
 * the repository. Only a name that passes both checks reaches the builder and save, and failure
 * texts come from the message service.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.Permission;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Role;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories.IRoleRepository;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IRoleCreationService;
import fr.brarivan.ocp.domain.services.api.IOCPMessageService;

import java.util.List;
import java.util.Objects;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.stereotype.Service;

/**
 * Implementation of {@link IRoleCreationService}.
 *
 */
@Service
public class RoleCreationService implements IRoleCreationService {

    private final IRoleRepository roleRepository;

    private final IOCPMessageService messageService;

    public RoleCreationService(IRoleRepository roleRepository, IOCPMessageService messageService) {
        this.roleRepository = Objects.requireNonNull(roleRepository);
        this.messageService = Objects.requireNonNull(messageService);
    }

    @Override
    public IResult<Role> createRole(ICause cause, String name, List<Permission> permissions) {
        IResult<Role> result = null;

        // Null and blank names both fail with cannotBeBlank; the null test must come first so
        // isBlank is never called on null.
        if (name == null || name.isBlank()) {
            result = new Failure<>(this.messageService.cannotBeBlank());
        } else {
            // A name already in the repository is rejected before anything is built, so nothing is
            // saved when the name is taken.
            if (this.roleRepository.existsByName(name)) {
                result = new Failure<>(this.messageService.alreadyExists());
            } else {
                var role = Role.newRole().name(name).permissions(permissions).build(cause);
                this.roleRepository.save(role);
                // The Success holds the same role instance that was just saved, built with the
                // given cause.
                result = new Success<>(role);
            }
        }

        return result;
    }
}
