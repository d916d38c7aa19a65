/*
 * Spring Data JDBC repository for ProjectVisibility records keyed by UUID, with one query that
 * finds the visibility record of a given project.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.ProjectVisibility;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jdbc.repository.query.Query;
import org.springframework.data.repository.ListCrudRepository;
import org.springframework.data.repository.ListPagingAndSortingRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface IProjectVisibilityRepository extends ListPagingAndSortingRepository<ProjectVisibility, UUID>, ListCrudRepository<ProjectVisibility, UUID> {

    /**
     * Matches on project_id, passed as a String and not the UUID key; empty when the project has
     * no row, and expects at most one.
     */
    @Query("""
            SELECT *
            FROM project_visibility
            WHERE project_visibility.project_id = :projectId
        """)
Optional<ProjectVisibility> findByProjectId(String projectId);
}
