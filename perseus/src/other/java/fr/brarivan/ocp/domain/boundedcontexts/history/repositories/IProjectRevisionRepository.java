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
 * Spring Data JDBC repository for project revisions. The custom queries compare on created_on, so
 * two revisions of one project sharing the same instant are not ordered against each other.
 */
public interface IProjectRevisionRepository extends ListPagingAndSortingRepository<ProjectRevision, UUID>, ListCrudRepository<ProjectRevision, UUID> {

    /**
     * Current revision means the newest one by created_on, and LIMIT 1 keeps a single row. The
     * result is empty when the project has no revision.
     */
    @Query("SELECT * FROM project_revision WHERE project_id = :projectId ORDER BY created_on DESC LIMIT 1")
    Optional<ProjectRevision> findCurrentRevision(String projectId);

    /**
     * Derived query on the project reference. The Sort is given by the caller, and
     * ProjectRevisionSearchService passes ascending created_on.
     */
    List<ProjectRevision> findAllByProject(Project project, Sort sort);

    /**
     * Check for existence of at least one revision for the given project.
     * 
     * @param projectId
     *            The target project identifier
     * @return True if the project has at least one revision, false otherwise.
     */
    @Query("""
            SELECT
              CASE WHEN count(*) > 0 THEN true ELSE false END
            FROM  project_revision
            WHERE project_revision.project_id = :projectId
            """)
    boolean exitsByProjectId(String projectId);

    /**
     * Find the oldest revision of the given project created after the specified instant. May
     * return an empty Optional.
     * 
     * @param projectId
     *            The target project identifier
     * @param timestamp
     *            The target instant
     * @return The found revision, or an empty Optional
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
     * Find the newest revision of the given project created before the specified instant. May
     * return an empty Optional.
     * 
     * @param projectId
     *            The target project identifier
     * @param timestamp
     *            The target instant
     * @return The retrieved revision, or an empty Optional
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
}
