/*
 * Spring Data JDBC repository for association messages keyed by UUID, adding CRUD and paging to
 * three SQL lookups scoped to one association.
 */
package fr.brarivan.perseus.server.oslc.domain.boundedcontexts.associationmessage.repositories;

import fr.brarivan.perseus.server.oslc.domain.boundedcontexts.associationmessage.OslcAssociationMessage;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jdbc.repository.query.Query;
import org.springframework.data.repository.ListCrudRepository;
import org.springframework.data.repository.ListPagingAndSortingRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface IOslcAssociationMessageRepository extends ListPagingAndSortingRepository<OslcAssociationMessage, UUID>, ListCrudRepository<OslcAssociationMessage, UUID> {

    /**
     * No ORDER BY, so list order is up to the database; an empty list means the association has no
     * messages.
     */
    @Query("""
            SELECT *
            FROM oslc_association_message oam
            WHERE oam.association_id = :associationId
            """)
    List<OslcAssociationMessage> findByAssociationId(UUID associationId);

    /**
     * If more than one row matches, Spring Data fails rather than choosing one.
     */
    @Query("""
            SELECT *
            FROM oslc_association_message oam
            WHERE oam.association_id = :associationId
            AND oam.key = :key
            """)
    Optional<OslcAssociationMessage> findByAssociationIdAndKey(UUID associationId, String key);

    /**
     * The CASE turns the count into a boolean, giving false, never null, when nothing matches.
     */
    @Query("""
            SELECT CASE WHEN COUNT(*) > 0 THEN true ELSE false END
            FROM oslc_association_message oam
            WHERE oam.association_id = :associationId
            AND oam.key = :key
            """)
    boolean existsByAssociationIdAndKey(UUID associationId, String key);
}
