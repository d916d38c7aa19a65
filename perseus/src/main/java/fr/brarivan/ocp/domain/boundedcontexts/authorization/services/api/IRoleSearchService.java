package fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Role;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jdbc.core.mapping.AggregateReference;

/**
 * Service used to search for roles.
 */
public interface IRoleSearchService {

    Optional<Role> findByName(String name);

    List<Role> findAllByNames(List<String> name);

    Optional<Role> findById(UUID roleId);

    List<Role> findAllByAccountId(AggregateReference<Account, UUID> account);

    List<Role> findAll();

    /**
     * Returns references to accounts whose role assignment is considered invalid; an empty list
     * means none were found.
     */
    List<AggregateReference<Account, UUID>> findAllAccountIdsWithInvalidRole();

    /**
     * Check if one of the given roles has a permission for the given resource type, action and resource id.
     *
     * @param roleIds
     *            ids of roles to check
     * @param resourceType
     *            type of the resource
     * @param action
     *            action on the resource
     * @param resourceId
     *            id of the resource
     * @return true if access is allowed
     */
    boolean existsPermissionByResourceTypeAndActionAndResourceId(List<UUID> roleIds, String resourceType, String action, String resourceId);

    /**
     * Fallback implementation that finds nothing and grants no permission, so every permission
     * check through it is denied.
     */
    class NoOp implements IRoleSearchService {
        @Override
        public Optional<Role> findByName(String roleName) {
            return Optional.empty();
        }

        @Override
        public List<Role> findAllByNames(List<String> roleNames) {
            return List.of();
        }

        @Override
        public Optional<Role> findById(UUID roleId) {
            return Optional.empty();
        }

        @Override
        public List<Role> findAllByAccountId(AggregateReference<Account, UUID> account) {
            return List.of();
        }

        @Override
        public List<Role> findAll() {
            return List.of();
        }

        @Override
        public List<AggregateReference<Account, UUID>> findAllAccountIdsWithInvalidRole() {
            return List.of();
        }

        @Override
        public boolean existsPermissionByResourceTypeAndActionAndResourceId(List<UUID> roleId, String resourceType, String action, String resourceId) {
            // Always false, so any caller relying on this check refuses access.
            return false;
        }
    }

}
