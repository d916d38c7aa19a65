/*
 * Replaces the permissions of an existing role found by id and saves it. The role applies the
 * change itself with the cause, and this service only loads and stores it. An unknown id gives a
 * notFound Failure, and then nothing is saved.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.Permission;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Role;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories.IRoleRepository;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IRoleUpdateService;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.eclipse.sirius.web.domain.services.api.IMessageService;
import org.springframework.stereotype.Service;

/**
 * Implementation of {@link IRoleUpdateService}.
 *
 */
@Service
public class RoleUpdateService implements IRoleUpdateService {

    private final IRoleRepository roleRepository;

    private final IMessageService messageService;

    public RoleUpdateService(IRoleRepository roleRepository, IMessageService messageService) {
        this.roleRepository = Objects.requireNonNull(roleRepository);
        this.messageService = Objects.requireNonNull(messageService);
    }

    @Override
    public IResult<Void> updatePermissions(ICause cause, UUID roleId, List<Permission> permissions) {
        Optional<Role> optionalRole = this.roleRepository.findById(roleId);
        if (optionalRole.isPresent()) {
            Role role = optionalRole.get();
            // The role is changed in memory first; without the save that follows, the new
            // permissions would not be stored.
            role.updatePermissions(cause, permissions);
            this.roleRepository.save(role);
            // Success carries no value, so callers learn only the outcome and must reload the role
            // to see its new permissions.
            return new Success<>(null);
        }
        return new Failure<>(this.messageService.notFound());
    }
}
