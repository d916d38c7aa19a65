/*
 * Serves role lookups by handing each query to the role repository. It changes argument and result
 * types only where the repository works with raw ids: account references are unwrapped to their
 * UUID going in, and UUIDs are wrapped back into account references coming out.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Role;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories.IRoleRepository;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IRoleSearchService;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;

/**
 * Used to manage roles.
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
    public List<Role> findAllByNames(List<String> roleNames) {
        return this.roleRepository.findAllByNames(roleNames);
    }

    @Override
    public Optional<Role> findById(UUID roleId) {
        return this.roleRepository.findById(roleId);
    }

    @Override
    public List<Role> findAllByAccountId(AggregateReference<Account, UUID> account) {
        // Only the id of the reference is passed on. The reference is not resolved to an account.
        return this.roleRepository.findAllByAccountId(account.getId());
    }

    @Override
    public List<Role> findAll() {
        return this.roleRepository.findAll();
    }

    @Override
    public List<AggregateReference<Account, UUID>> findAllAccountIdsWithInvalidRole() {
        // The repository returns bare account ids, and each one is wrapped with
        // AggregateReference.to. The explicit type witness on map fixes the element type to an
        // account reference, so the list matches the declared return type.
        return this.roleRepository.findAllAccountIdsWithInvalidRole().stream().<AggregateReference<Account, UUID>>map(AggregateReference::to).toList();
    }

    @Override
    public boolean existsPermissionByResourceTypeAndActionAndResourceId(List<UUID> roleIds, String resourceType, String action, String resourceId) {
        return this.roleRepository.existsPermissionByResourceTypeAndActionAndResourceId(roleIds, resourceType, action, resourceId);
    }
}
