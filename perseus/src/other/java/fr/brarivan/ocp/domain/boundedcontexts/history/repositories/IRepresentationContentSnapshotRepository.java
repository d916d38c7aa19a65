package fr.brarivan.ocp.domain.boundedcontexts.history.repositories;

import fr.brarivan.ocp.domain.boundedcontexts.history.RepresentationContentSnapshot;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jdbc.repository.query.Query;
import org.springframework.data.repository.ListCrudRepository;
import org.springframework.data.repository.ListPagingAndSortingRepository;

/**
 * Spring data {@link Repository} for {@link RepresentationContentSnapshot}.
 */
public interface IRepresentationContentSnapshotRepository extends ListPagingAndSortingRepository<RepresentationContentSnapshot, UUID>, ListCrudRepository<RepresentationContentSnapshot, UUID> {

    /**
     * Find all representation content snapshots of the given project created at or before the
     * specified instant.
     * 
     * @param projectId
     *            The identifier of the project
     * @param timestamp
     *            The instant
     * @return The snapshots found or an empty list
     */
    @Query("""
            SELECT *
            FROM representation_content_snapshot snapshot
            WHERE snapshot.project_id = :projectId
              AND snapshot.created_on <= :timestamp
            """)
    List<RepresentationContentSnapshot> findAllByProjectIdAndTimestamp(String projectId, Instant timestamp);
}
