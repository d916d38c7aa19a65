/*
 * Declares Spring Data JDBC access to the account table, combining inherited CRUD and paging
 * methods with hand-written SQL that relies on PostgreSQL features such as the ~ regex operator,
 * ILIKE and generate_series. Each custom method is a single query whose named parameters are bound
 * from the method arguments. The free-username query gathers the username and its "_N" variants
 * and reads each suffix as a number, with the bare name counting as 0. It then picks the smallest
 * integer from 0 up to the match count plus two that is not taken. With "bob" and "bob_1" stored
 * it returns "bob_2"; with neither stored it returns "bob".
 */
package fr.brarivan.ocp.domain.boundedcontexts.account.repositories;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jdbc.repository.query.Query;
import org.springframework.data.repository.ListCrudRepository;
import org.springframework.data.repository.ListPagingAndSortingRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface IAccountRepository extends ListPagingAndSortingRepository<Account, UUID>, ListCrudRepository<Account, UUID> {

    /**
     * The CASE turns the row count into a boolean, so any number of matching rows gives true and
     * zero gives false.
     */
    @Query("""
            SELECT CASE WHEN COUNT(*) > 0 THEN true ELSE false END
            FROM account
            WHERE account.username = :username
            """)
    boolean existsByUsername(String username);

    /**
     * Returns the given username if it is free, otherwise the username followed by "_" and the first free numeric
     * suffix.
     */
    @Query("""
            WITH existing AS (
              SELECT username
              FROM account
              WHERE username = :username
                 OR username ~('^' || :username || '_[0-9]+$')
            ),
            suffixes AS (
              SELECT COALESCE(
                NULLIF(REGEXP_REPLACE(username, '^' || :username || '_?', ''), ''),
                '0'
              )::int AS suffix
              FROM existing
            ),
            max_suffix AS (
              SELECT COUNT(*) + 1 AS max FROM suffixes
            ),
            first_available AS (
              SELECT index AS new_suffix
              FROM generate_series(0, (SELECT max FROM max_suffix) + 1) index
              WHERE index NOT IN (SELECT suffix FROM suffixes)
              ORDER BY index
              LIMIT 1
            )
            SELECT
              CASE
                WHEN new_suffix = 0 THEN :username
                ELSE :username || '_' || new_suffix
              END AS unique_username
            FROM first_available
            """)
    String getUniqueUsername(String username);

    /**
     * Matches the username by exact equality and gives an empty Optional when no row has it.
     */
    @Query("""
            SELECT *
            FROM account
            WHERE account.username = :username
            """)
    Optional<Account> findByUsername(String username);

    /**
     * Both the registration id and the OAuth2 id must match the same metadata row; selecting
     * account.* keeps only the account columns from the join.
     */
    @Query("""
            SELECT account.*
            FROM account
            JOIN oauth2_metadata
            ON oauth2_metadata.account_id = account.id
            WHERE oauth2_metadata.registration_id = :registrationId AND oauth2_metadata.oauth2_id = :oauth2Id
            """)
    Optional<Account> findByOauth2Id(String registrationId, String oauth2Id);

    /**
     * Counts enabled accounts when given true and disabled ones when given false.
     */
    @Query("""
            SELECT COUNT(*)
            FROM account
            WHERE account.enabled = :enablement
            """)
    long countByEnablement(boolean enablement);

    /**
     * A null cursor starts from the first username and a null name turns the filter off; the casts
     * give the parameters a text type so they can be tested for null. The name matches anywhere in
     * the username or name, ignoring case. With cursor "bob" and limit 2, this returns the next
     * two usernames above "bob" in ascending order.
     */
    @Query("""
            SELECT *
            FROM account
            WHERE (CAST(:cursor AS TEXT) IS NULL OR account.username > :cursor)
              AND (CAST(:name AS TEXT) IS NULL OR account.username ILIKE '%' || :name || '%' OR account.name ILIKE '%' || :name || '%')
            ORDER BY account.username ASC
            LIMIT :limit
            """)
    List<Account> findAllAfterUsername(String cursor, String name, int limit);

    /**
     * The cursor here has no null test, so a null cursor makes the comparison unknown and no rows
     * come back. Descending order lets LIMIT keep the usernames nearest below the cursor, listed
     * from nearest to farthest.
     */
    @Query("""
            SELECT *
            FROM account
            WHERE account.username < :cursor
              AND (CAST(:name AS TEXT) IS NULL OR account.username ILIKE '%' || :name || '%' OR account.name ILIKE '%' || :name || '%')
            ORDER BY account.username DESC
            LIMIT :limit
            """)
    List<Account> findAllBeforeUsername(String cursor, String name, int limit);

    /**
     * Returns only those ids from the list whose account is enabled; ids with no account are
     * dropped, and the order comes from the database, not from the input list.
     */
    @Query("""
            SELECT account.id
            FROM account
            WHERE account.enabled AND account.id IN (:accountIds)
            """)
    List<UUID> findAllEnabledIdsByIds(List<UUID> accountIds);

}
