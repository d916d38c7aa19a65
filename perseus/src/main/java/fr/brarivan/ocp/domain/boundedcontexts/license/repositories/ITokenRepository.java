/*
 * Spring Data JDBC repository for Token rows: basic CRUD and paging come from the inherited
 * interfaces, and each declared method runs the native SQL in its @Query. A token is available
 * when its date window covers an instant and its number of token_assignment rows is below
 * total_token_count. The two "first available" queries sort by token.id and keep one row, so the
 * token with the lowest id is picked. Those two queries take the instant as a parameter, while the
 * active queries compare against the database's now().
 */
package fr.brarivan.ocp.domain.boundedcontexts.license.repositories;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.Role;
import fr.brarivan.ocp.domain.boundedcontexts.license.License;
import fr.brarivan.ocp.domain.boundedcontexts.license.Token;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.data.jdbc.repository.query.Query;
import org.springframework.data.repository.ListCrudRepository;
import org.springframework.data.repository.ListPagingAndSortingRepository;
import org.springframework.stereotype.Repository;

/**
 * Repository for tokens.
 *
 */
@Repository
public interface ITokenRepository extends ListPagingAndSortingRepository<Token, UUID>, ListCrudRepository<Token, UUID> {

    /**
     * Returns every token of the license, whatever its dates or assignments, and an empty list
     * when there are none.
     */
    @Query("""
            SELECT *
            FROM token
            WHERE token.license_id = :licenseId
            """)
    List<Token> findAllByLicenseId(UUID licenseId);

    /**
     * Returns the token available for the specified role at the given instant.
     * @param roleId The role ID.
     * @param currentDate The date.
     * @return The token available if found, <code>empty</code> otherwise.
     */
    @Query("""
            SELECT token.*
            FROM token
            JOIN role ON token.role_id = role.id
            WHERE role.id = :roleId
              AND token.start_date <= :currentDate
              AND token.end_date >= :currentDate
              AND (
                  SELECT COUNT(*)
                  FROM token_assignment
                  WHERE token_assignment.token_id = token.id
              ) < token.total_token_count
            ORDER BY token.id
            LIMIT 1
            """)
    Optional<Token> findFirstAvailableTokenForRole(UUID roleId, Instant currentDate);

    /**
     * Because of the join on token_assignment, a token appears once for each assignment row of the
     * account. There is no date filter, so expired and future tokens are returned too.
     */
    @Query("""
            SELECT token.*
            FROM token
            JOIN token_assignment ON token_assignment.token_id = token.id
            JOIN role ON role.id = token.role_id
            WHERE token_assignment.account_id = :accountId AND role.id = :roleId
            """)
    List<Token> findAllByAccountIdAndRoleId(UUID accountId, UUID roleId);

    /**
     * Matches on the role name rather than its id, and keeps only tokens whose window contains the
     * database's now(), with both bounds inclusive.
     */
    @Query("""
            SELECT token.*
            FROM token
            JOIN token_assignment ON token_assignment.token_id = token.id
            JOIN role ON role.id = token.role_id
            WHERE token_assignment.account_id = :accountId AND role.name = :roleName
              AND token.start_date <= now()
              AND token.end_date >= now()
            """)
    List<Token> findAllActiveByAccountIdAndRoleName(UUID accountId, String roleName);


    /**
     * Returns the token available for the specified role at the given instant from the given license.
     * @param roleId The role ID.
     * @param licenseId The license ID.
     * @param currentDate The date.
     * @return The token available if found, <code>empty</code> otherwise.
     */
    @Query("""
            SELECT token.*
            FROM token
            JOIN role ON token.role_id = role.id
            WHERE role.id = :roleId
              AND token.license_id = :licenseId
              AND token.start_date <= :currentDate
              AND token.end_date >= :currentDate
              AND (
                  SELECT COUNT(*)
                  FROM token_assignment
                  WHERE token_assignment.token_id = token.id
              ) < token.total_token_count
            ORDER BY token.id
            LIMIT 1
            """)
    Optional<Token> findFirstAvailableTokenForRoleInLicense(AggregateReference<Role, UUID> roleId, AggregateReference<License, UUID> licenseId, Instant currentDate);

    /**
     * The end bound is strict, so a token whose end_date equals now() is excluded. Assignments are
     * not counted, so full tokens are still returned.
     */
    @Query("""
            SELECT *
            FROM token
            WHERE token.start_date <= now()
             AND token.end_date > now()
            """)
    List<Token> findAllActive();

    /**
     * Tokens assigned to the account for any role and any dates, one row per matching assignment.
     */
    @Query("""
            SELECT token.*
            FROM token
            JOIN token_assignment ON token_assignment.token_id = token.id
            WHERE token_assignment.account_id = :accountId
            """)
    List<Token> findAllByAccountId(UUID accountId);
}
