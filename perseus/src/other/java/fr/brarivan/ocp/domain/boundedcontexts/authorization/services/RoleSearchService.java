/*
 * Read-only lookups of roles, each passed straight to the role repository with no added logic: by
 * name, by id, and a yes or no check on whether a role holds a permission for a given resource
 * type, action and resource id.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.Role;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories.IRoleRepository;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IRoleSearchService;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Service;

/**
 * Implementation of {@link IRoleSearchService}.
 *
 */
@Service
public class RoleSearchService implements IRoleSearchService {

    private final IRoleRepository roleRepository;

    public RoleSearchService(IRoleRepository roleRepository) {
        this.roleRepository = Objects.requireNonNull(roleRepository);
    }

    @Override
    public Optional<Role> findByName(String roleName) {
        return this.roleRepository.findByName(roleName);
    }

    @Override
    public Optional<Role> findById(UUID roleId) {
        return this.roleRepository.findById(roleId);
    }

    /**
     * All four criteria go to one repository query, so the answer comes from stored data at call
     * time, not from a loaded role object.
     */
    @Override
    public boolean existsPermissionByResourceTypeAndActionAndResourceId(UUID roleId, String resourceType, String action, String resourceId) {
        return this.roleRepository.existsPermissionByResourceTypeAndActionAndResourceId(roleId, resourceType, action, resourceId);
    }
}
