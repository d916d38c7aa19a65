package fr.brarivan.ocp.domain.boundedcontexts.history.repositories;

import fr.brarivan.ocp.domain.boundedcontexts.history.RepresentationMetadataSnapshot;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jdbc.repository.query.Query;
import org.springframework.data.repository.ListCrudRepository;
import org.springframework.data.repository.ListPagingAndSortingRepository;

/**
 * Spring data {@link Repository} for {@link RepresentationMetadataSnapshot}.
 */
public interface IRepresentationMetadataSnapshotRepository extends ListPagingAndSortingRepository<RepresentationMetadataSnapshot, UUID>, ListCrudRepository<RepresentationMetadataSnapshot, UUID> {
    /**
     * Find all representations metadata snapshot of the given project created at or before the
     * specified instant.
     * 
     * @param projectId
     *            The identifier of the project
     * @param timestamp
     *            The instant
     * @return The snapshots found or an empty List
     */
    @Query("""
            SELECT *
            FROM representation_metadata_snapshot snapshot
            WHERE snapshot.project_id = :projectId
              AND snapshot.created_on <= :timestamp
            """)
    List<RepresentationMetadataSnapshot> findAllByProjectIdAndTimestamp(String projectId, Instant timestamp);
}
