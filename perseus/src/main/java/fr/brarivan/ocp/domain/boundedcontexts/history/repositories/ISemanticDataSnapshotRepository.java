/*
 * Spring Data JDBC repository for semantic data snapshots. It adds two SQL lookups keyed by
 * project id to the inherited CRUD and paging operations.
 */
package fr.brarivan.ocp.domain.boundedcontexts.history.repositories;

import fr.brarivan.ocp.domain.boundedcontexts.history.SemanticDataSnapshot;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jdbc.repository.query.Query;
import org.springframework.data.repository.ListCrudRepository;
import org.springframework.data.repository.ListPagingAndSortingRepository;

/**
 * Spring CRUD repository used to manage {@link SemanticDataSnapshot} persistence.
 */
public interface ISemanticDataSnapshotRepository extends ListPagingAndSortingRepository<SemanticDataSnapshot, UUID>, ListCrudRepository<SemanticDataSnapshot, UUID> {

    /**
     * Returns the single newest snapshot whose created_on is not after timestamp. The <= bound,
     * descending order and LIMIT 1 make an exact match on creation time select that snapshot.
     */
    @Query("""
            SELECT *
            FROM semantic_data_snapshot snapshot
            WHERE snapshot.project_id = :projectId
              AND snapshot.created_on <= :timestamp
            ORDER BY created_on DESC
            LIMIT 1
            """)
    Optional<SemanticDataSnapshot> findByProjectIdAndTimestamp(String projectId, Instant timestamp);
    
    /**
     * Every semantic data snapshot of the project, regardless of creation time and in no set
     * order.
     */
    @Query("""
            SELECT *
            FROM semantic_data_snapshot snapshot
            WHERE snapshot.project_id = :projectId
            """)
    List<SemanticDataSnapshot> findAllByProjectId(String projectId);
    
}
