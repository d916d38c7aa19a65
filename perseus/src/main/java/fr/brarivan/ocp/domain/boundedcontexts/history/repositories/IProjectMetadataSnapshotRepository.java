/*
 * Spring Data JDBC repository for project metadata snapshots. It adds two hand-written SQL
 * lookups, both keyed by project id, to the inherited CRUD and paging operations.
 */
package fr.brarivan.ocp.domain.boundedcontexts.history.repositories;

import fr.brarivan.ocp.domain.boundedcontexts.history.ProjectMetadataSnapshot;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jdbc.repository.query.Query;
import org.springframework.data.repository.ListCrudRepository;
import org.springframework.data.repository.ListPagingAndSortingRepository;

/**
 * Spring CRUD repository used to manage {@link ProjectMetadataSnapshot} persistence.
 * 
 */
public interface IProjectMetadataSnapshotRepository extends ListPagingAndSortingRepository<ProjectMetadataSnapshot, UUID>, ListCrudRepository<ProjectMetadataSnapshot, UUID> {

    /**
     * Picks the newest snapshot taken at or before the instant. Rows are filtered with created_on
     * <= timestamp, sorted newest first and cut to one, so a snapshot created exactly at timestamp
     * qualifies. The result is empty when the project has no snapshot that early.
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
    
    /**
     * Every snapshot of the project, with no time bound and no ordering. The deletion service
     * reads it before removing them all.
     */
    @Query("""
            SELECT *
            FROM project_metadata_snapshot snapshot
            WHERE snapshot.project_id = :projectId
            """)
    List<ProjectMetadataSnapshot> findByProjectId(String projectId);

}
