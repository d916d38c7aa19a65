/*
 * Spring Data JDBC repository for representation content snapshots. It adds two SQL lookups scoped
 * to a project on top of the inherited CRUD and paging operations.
 */
package fr.brarivan.ocp.domain.boundedcontexts.history.repositories;

import fr.brarivan.ocp.domain.boundedcontexts.history.RepresentationContentSnapshot;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jdbc.repository.query.Query;
import org.springframework.data.repository.ListCrudRepository;
import org.springframework.data.repository.ListPagingAndSortingRepository;

/**
 * Spring CRUD repository used to manage {@link RepresentationContentSnapshot} persistence.
 */
public interface IRepresentationContentSnapshotRepository extends ListPagingAndSortingRepository<RepresentationContentSnapshot, UUID>, ListCrudRepository<RepresentationContentSnapshot, UUID> {

    /**
     * Unlike the project metadata lookup, there is no ORDER BY or LIMIT here. Every snapshot
     * created at or before timestamp is returned, older ones alongside newer, in no set order.
     */
    @Query("""
            SELECT *
            FROM representation_content_snapshot snapshot
            WHERE snapshot.project_id = :projectId
              AND snapshot.created_on <= :timestamp
            """)
    List<RepresentationContentSnapshot> findAllByProjectIdAndTimestamp(String projectId, Instant timestamp);
    
    /**
     * Every content snapshot of the project, whatever its time. The deletion service loads it to
     * dispose and delete them in bulk.
     */
    @Query("""
            SELECT *
            FROM representation_content_snapshot snapshot
            WHERE snapshot.project_id = :projectId
            """)
    List<RepresentationContentSnapshot> findAllByProjectId(String projectId);
    
}
