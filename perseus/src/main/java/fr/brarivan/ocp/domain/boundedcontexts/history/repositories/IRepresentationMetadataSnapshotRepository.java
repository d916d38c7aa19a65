/*
 * Spring Data JDBC repository for representation metadata snapshots. On top of the inherited CRUD
 * and paging operations it offers a time-bounded and an unbounded lookup per project.
 */
package fr.brarivan.ocp.domain.boundedcontexts.history.repositories;

import fr.brarivan.ocp.domain.boundedcontexts.history.RepresentationMetadataSnapshot;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jdbc.repository.query.Query;
import org.springframework.data.repository.ListCrudRepository;
import org.springframework.data.repository.ListPagingAndSortingRepository;

/**
 * Spring CRUD repository used to manage {@link RepresentationMetadataSnapshot} persistence.
 */
public interface IRepresentationMetadataSnapshotRepository extends ListPagingAndSortingRepository<RepresentationMetadataSnapshot, UUID>, ListCrudRepository<RepresentationMetadataSnapshot, UUID> {

    /**
     * Returns all rows with created_on at or before timestamp, not just the latest, and without
     * ordering. An instant before the first snapshot yields an empty list.
     */
    @Query("""
            SELECT *
            FROM representation_metadata_snapshot snapshot
            WHERE snapshot.project_id = :projectId
              AND snapshot.created_on <= :timestamp
            """)
    List<RepresentationMetadataSnapshot> findAllByProjectIdAndTimestamp(String projectId, Instant timestamp);
    
    /**
     * All metadata snapshots of the project, unsorted. This is the input of the bulk deletion in
     * RepresentationMetadataSnapshotDeletionService.
     */
    @Query("""
            SELECT *
            FROM representation_metadata_snapshot snapshot
            WHERE snapshot.project_id = :projectId
            """)
    List<RepresentationMetadataSnapshot> findAllByProjectId(String projectId);
}
