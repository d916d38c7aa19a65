/*
 * Spring Data JDBC repository for ProjectRole rows keyed by UUID, adding lookups by the name
 * column to the inherited CRUD, paging and sorting methods.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.ProjectRole;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jdbc.repository.query.Query;
import org.springframework.data.repository.ListCrudRepository;
import org.springframework.data.repository.ListPagingAndSortingRepository;

public interface IProjectRoleRepository extends ListPagingAndSortingRepository<ProjectRole, UUID>, ListCrudRepository<ProjectRole, UUID> {
    /**
     * Counts rows with the given name and maps any count above zero to true, so duplicate names
     * still give true.
     */
    @Query("""
        SELECT CASE WHEN COUNT(*) > 0 THEN true ELSE false END
        FROM project_role
        WHERE project_role.name = :projectRoleName
    """)
    boolean existsByName(String projectRoleName);

    /**
     * Gives an empty Optional when no row has this name, and expects at most one row per name.
     */
    @Query("""
        SELECT * FROM project_role
        WHERE project_role.name = :projectRoleName
    """)
    Optional<ProjectRole> findByName(String projectRoleName);
}
