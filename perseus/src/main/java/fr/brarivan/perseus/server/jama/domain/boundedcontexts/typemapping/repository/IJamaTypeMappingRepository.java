/*
 * Spring Data JDBC repository for type mappings that adds two SQL lookups keyed by friend URI to
 * the standard CRUD and paging operations.
 */
package fr.brarivan.perseus.server.jama.domain.boundedcontexts.typemapping.repository;

import fr.brarivan.perseus.server.jama.domain.boundedcontexts.typemapping.JamaTypeMapping;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jdbc.repository.query.Query;
import org.springframework.data.repository.ListCrudRepository;
import org.springframework.data.repository.ListPagingAndSortingRepository;
import org.springframework.stereotype.Repository;

/**
 * Used to access jama type mappings.
 */
@Repository
public interface IJamaTypeMappingRepository extends ListPagingAndSortingRepository<JamaTypeMapping, UUID>, ListCrudRepository<JamaTypeMapping, UUID> {
    @Query("""
            SELECT *
            FROM jama_type_mappings jtm
            WHERE jtm.friend_uri = :friendUri
            """)
    List<JamaTypeMapping> findAllByFriendUri(String friendUri);

    /**
     * Matches on the pair of friend URI and Jama type id. The creation service treats this pair as
     * unique by refusing to create a mapping when this lookup returns a value.
     */
    @Query("""
            SELECT *
            FROM jama_type_mappings jtm
            WHERE jtm.friend_uri = :friendUri
            AND jama_type_id = :jamaTypeId
            """)
    Optional<JamaTypeMapping> findByFriendUriAndJamaTypeId(String friendUri, int jamaTypeId);

}
