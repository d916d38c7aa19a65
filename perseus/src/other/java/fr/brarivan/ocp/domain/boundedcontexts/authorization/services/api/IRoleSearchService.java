/*
 * Looks up roles by name or id and checks whether a role holds a permission for a resource type,
 * action and resource id.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.Role;

import java.util.Optional;
import java.util.UUID;

public interface IRoleSearchService {

    Optional<Role> findByName(String name);

    Optional<Role> findById(UUID id);

    boolean existsPermissionByResourceTypeAndActionAndResourceId(UUID roleId, String resourceType, String action, String resourceId);

    /**
     * Answers every query with nothing: empty Optionals and false, without any lookup, whatever
     * the arguments.
     */
    class NoOp implements IRoleSearchService {

        @Override
        public Optional<Role> findByName(String name) {
            return Optional.empty();
        }

        @Override
        public Optional<Role> findById(UUID id) {
            return Optional.empty();
        }

        @Override
        public boolean existsPermissionByResourceTypeAndActionAndResourceId(UUID roleId, String resourceType, String action, String resourceId) {
            return false;
        }

    }

}
