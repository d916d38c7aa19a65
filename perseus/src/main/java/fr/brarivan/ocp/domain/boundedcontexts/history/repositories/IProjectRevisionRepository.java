/*
 * Spring Data JDBC repository for project revisions. Its SQL queries find a project's current
 * revision, test whether any revision exists, and find the revisions on either side of a point in
 * time.
 */
package fr.brarivan.ocp.domain.boundedcontexts.history.repositories;

import fr.brarivan.ocp.domain.boundedcontexts.history.ProjectRevision;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.web.domain.boundedcontexts.project.Project;
import org.springframework.data.domain.Sort;
import org.springframework.data.jdbc.repository.query.Query;
import org.springframework.data.repository.ListCrudRepository;
import org.springframework.data.repository.ListPagingAndSortingRepository;

/**
 * Inherits save, findById, delete and paging from the two Spring Data parents, keyed by the
 * revision's UUID.
 */
public interface IProjectRevisionRepository extends ListPagingAndSortingRepository<ProjectRevision, UUID>, ListCrudRepository<ProjectRevision, UUID> {

    /**
     * The current revision is the one with the greatest created_on. ProjectRevisionCreationService
     * reads it to decide whether to amend that revision or add a new one.
     */
    @Query("SELECT * FROM project_revision WHERE project_id = :projectId ORDER BY created_on DESC LIMIT 1")
    Optional<ProjectRevision> findCurrentRevision(String projectId);

    List<ProjectRevision> findAllByProject(Project project, Sort sort);

    /**
     * The CASE turns the row count into a boolean: true for one or more revisions of the project,
     * false for none.
     */
    @Query("""
            SELECT
              CASE WHEN count(*) > 0 THEN true ELSE false END
            FROM  project_revision
            WHERE project_revision.project_id = :projectId
            """)
    boolean exitsByProjectId(String projectId);

    /**
     * The bound is strict, so a revision created exactly at timestamp is skipped. Ascending order
     * plus LIMIT 1 yields the earliest later one.
     */
    @Query("""
            SELECT *
            FROM  project_revision
            WHERE project_revision.project_id = :projectId
              AND project_revision.created_on > :timestamp
            ORDER BY created_on ASC
            LIMIT 1
            """)
    Optional<ProjectRevision> findOldestRevisionAfter(@NotNull String projectId, @NotNull Instant timestamp);

    /**
     * Mirrors findOldestRevisionAfter with a strict < bound and descending order, giving the
     * latest revision created before timestamp.
     */
    @Query("""
            SELECT *
            FROM  project_revision
            WHERE project_revision.project_id = :projectId
              AND project_revision.created_on < :timestamp
            ORDER BY created_on DESC
            LIMIT 1
            """)
    Optional<ProjectRevision> findNewestRevisionBefore(@NotNull String projectId, @NotNull Instant timestamp);
    
    /**
     * All revisions of the project, unsorted. The deletion service disposes and removes each of
     * them.
     */
    @Query("""
            SELECT *
            FROM  project_revision
            WHERE project_revision.project_id = :projectId
            """)
    List<ProjectRevision> findAllByProjectId(String projectId);
    
}
