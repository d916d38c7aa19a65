package fr.brarivan.ocp.domain.boundedcontexts.license.repositories;

import fr.brarivan.ocp.domain.boundedcontexts.license.License;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jdbc.repository.query.Query;
import org.springframework.data.repository.ListCrudRepository;
import org.springframework.data.repository.ListPagingAndSortingRepository;
import org.springframework.stereotype.Repository;

/**
 * Repository used to manage the licenses.
 *
 */
@Repository
public interface ILicenseRepository extends ListPagingAndSortingRepository<License, UUID>, ListCrudRepository<License, UUID> {

    /**
     * Counts licenses with at least one token whose date range covers the current database time,
     * bounds inclusive on both ends. A license with several such tokens is still counted once
     * because EXISTS only tests presence.
     */
    @Query("""
       SELECT COUNT(*)
       FROM license
       WHERE EXISTS (
         SELECT 1
         FROM TOKEN
         WHERE TOKEN.license_id = license.id AND token.start_date <= now() AND token.end_date >= now()
       )
       """)
    long countActive();

    /**
     * Returns all the active licenses (ie the active date of at least one of its tokens is included in the current date) with at least one
     * token available (not all its tokens are assigned).
     * @return the list of active licenses with token available.
     */
    @Query("""
                 SELECT * FROM license
                 WHERE EXISTS (
                   SELECT 1 FROM token
                   WHERE token.license_id = license.id
                     AND token.start_date <= now()
                     AND token.end_date > now()
                     AND (
                       SELECT COUNT(*) FROM token_assignment
                       WHERE token_assignment.token_id = token.id
                     ) < token.total_token_count
                  )
                 """)
    List<License> findAllActiveAndAvailable();

    /**
     * True when at least one license already stores exactly this content. The match is exact, so
     * content that differs only in whitespace or case counts as new.
     */
    @Query("""
                SELECT COUNT(*) > 0 FROM license
                WHERE license.content = :content
                """)
    boolean existByContent(String content);

}
