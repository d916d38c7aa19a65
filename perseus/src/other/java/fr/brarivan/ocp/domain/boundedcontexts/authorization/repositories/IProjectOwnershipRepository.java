/*
 * Spring Data JDBC repository for the records linking accounts to the projects they own, keyed by
 * a UUID ownership id. It lists ownership records by project or by owner, and checks whether one
 * account owns one project.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.ProjectOwnership;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jdbc.repository.query.Query;
import org.springframework.data.repository.ListCrudRepository;
import org.springframework.data.repository.ListPagingAndSortingRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface IProjectOwnershipRepository extends ListPagingAndSortingRepository<ProjectOwnership, UUID>, ListCrudRepository<ProjectOwnership, UUID> {

    /**
     * Returns every ownership row for the project, or an empty list when there is none.
     */
    @Query("""
                SELECT * FROM project_ownership
                WHERE project_ownership.project_id = :projectId
            """)
    public List<ProjectOwnership> findAllByProjectId(String projectId);

    /**
     * Takes the owner as a UUID, unlike the String project id used by the other two queries.
     */
    @Query("""
                SELECT * FROM project_ownership
                WHERE project_ownership.owner_id = :ownerId
            """)
    List<ProjectOwnership> findAllByOwnerId(UUID ownerId);

    /**
     * The accountId parameter is compared against owner_id; true when at least one row links the
     * pair, so duplicate rows still give true.
     */
    @Query("""
                SELECT CASE WHEN COUNT(*) > 0 THEN true ELSE false END
                FROM project_ownership
                WHERE project_ownership.owner_id = :accountId
                AND project_ownership.project_id = :projectId
            """)
    boolean existsByAccountIdAndProjectId(UUID accountId, String projectId);
}
