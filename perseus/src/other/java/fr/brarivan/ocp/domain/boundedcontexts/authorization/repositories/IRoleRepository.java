/*
 * Spring Data JDBC repository for roles keyed by UUID, with lookups by name and a query on the
 * permission table that tells whether a role grants an action on a resource type.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.Role;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jdbc.repository.query.Query;
import org.springframework.data.repository.ListCrudRepository;
import org.springframework.data.repository.ListPagingAndSortingRepository;

public interface IRoleRepository extends ListPagingAndSortingRepository<Role, UUID>, ListCrudRepository<Role, UUID> {

    /**
     * Maps any count above zero to true, so duplicate role names still give true.
     */
    @Query("""
        SELECT CASE WHEN COUNT(*) > 0 THEN true ELSE false END
        FROM role
        WHERE role.name = :roleName
    """)
    boolean existsByName(String roleName);

    @Query("""
        SELECT *
        FROM role
        WHERE role.name = :roleName
    """)
    Optional<Role> findByName(String roleName);

    /**
     * A permission row with a null resource_id matches any resourceId, while a non-null one must
     * equal it; a role holding (Account, edit, null) passes for every account, but (Account, edit,
     * X) only for X. With a null resourceId, only rows whose resource_id is null match.
     */
    @Query("""
        SELECT CASE WHEN COUNT(*) > 0 THEN true ELSE false END
        FROM permission
        WHERE permission.role_id = :roleId
        AND permission.resource_type = :resourceType
        AND permission.action = :action
        AND CASE WHEN permission.resource_id IS NOT NULL THEN permission.resource_id = :resourceId ELSE true END
    """)
    boolean existsPermissionByResourceTypeAndActionAndResourceId(UUID roleId, String resourceType, String action, String resourceId);
}
