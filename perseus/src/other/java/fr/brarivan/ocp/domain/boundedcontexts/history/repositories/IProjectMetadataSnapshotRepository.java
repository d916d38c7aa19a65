package fr.brarivan.ocp.domain.boundedcontexts.history.repositories;

import fr.brarivan.ocp.domain.boundedcontexts.history.ProjectMetadataSnapshot;

import java.time.Instant;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jdbc.repository.query.Query;
import org.springframework.data.repository.ListCrudRepository;
import org.springframework.data.repository.ListPagingAndSortingRepository;

/**
 * Spring data {@link Repository} for {@link ProjectMetadataSnapshot}.
 */
public interface IProjectMetadataSnapshotRepository extends ListPagingAndSortingRepository<ProjectMetadataSnapshot, UUID>, ListCrudRepository<ProjectMetadataSnapshot, UUID> {
    /**
     * Retrieve the project metadata snapshot of the specified project that was created or updated
     * just before the specified instant.
     * 
     * @param projectId
     *            The identifier of the project
     * @param timestamp
     *            The instant
     * @return The computed snapshot, or an empty Optional if no snapshot was created before the
     *         specified instant for the given project
     */
    @Query("""
            SELECT *
            FROM project_metadata_snapshot snapshot
            WHERE snapshot.project_id = :projectId
              AND snapshot.created_on <= :timestamp
            ORDER BY created_on DESC
            LIMIT 1
            """)
    Optional<ProjectMetadataSnapshot> findByProjectIdAndTimestamp(String projectId, Instant timestamp);
}
