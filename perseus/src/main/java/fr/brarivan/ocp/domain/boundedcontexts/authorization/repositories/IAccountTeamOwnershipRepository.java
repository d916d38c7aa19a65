/*
 * Reads and checks the link between an account and the teams it owns, on top of the inherited
 * Spring Data CRUD and paging methods. Besides plain lookups by owner or by team, it pages an
 * owner's teams with a cursor. Both cursor queries number the owner's rows by creation time and
 * then by id. They find the cursor team's number and return the rows just after or just before it,
 * so a caller moves forward or back by passing the team id at a page edge.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.AccountTeamOwnership;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jdbc.repository.query.Query;
import org.springframework.data.repository.ListCrudRepository;
import org.springframework.data.repository.ListPagingAndSortingRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface IAccountTeamOwnershipRepository
        extends ListPagingAndSortingRepository<AccountTeamOwnership, UUID>, ListCrudRepository<AccountTeamOwnership, UUID> {

    /**
     * The rows are unordered, and an owner without teams gives an empty list.
     */
    @Query("""
            SELECT * FROM account_team_ownership
            WHERE account_team_ownership.account_id = :ownerId
            """)
    List<AccountTeamOwnership> findAllByOwnerId(UUID ownerId);

    /**
     * A count of matching rows is mapped to a boolean, so no match gives false rather than null.
     */
    @Query("""
            SELECT CASE WHEN COUNT(*) > 0 THEN true ELSE false END
            FROM account_team_ownership
            WHERE account_team_ownership.team_id = :teamId
            AND account_team_ownership.account_id = :ownerId
            """)
    boolean existsByTeamIdAndOwnerId(UUID teamId, UUID ownerId);

    /**
     * Expects at most one ownership row per team; a team with no row gives an empty Optional.
     */
    @Query("""
            SELECT * FROM account_team_ownership
            WHERE account_team_ownership.team_id = :teamId
            """)
    Optional<AccountTeamOwnership> findByTeamId(UUID teamId);

    /**
     * Row numbers start at 1 in created_on order, with id breaking ties so that pages stay stable
     * between calls. A null cursor returns the first limit rows. A known cursor returns the rows
     * after it, e.g. cursor at row 4 with limit 3 gives rows 5 to 7. A cursor team not among the
     * owner's rows falls back to max + 1, and since nothing lies after that number, the result is
     * empty.
     */
    @Query("""
            WITH
            owned_team AS (
                SELECT row_number() OVER ( ORDER BY accountTeamOwnership.created_on ASC, accountTeamOwnership.id ASC ), accountTeamOwnership.*
                FROM account_team_ownership accountTeamOwnership
                WHERE accountTeamOwnership.account_id = :ownerId
            ),
            cursor_index AS (
                SELECT coalesce(
                    (
                        SELECT ownedTeam.row_number
                        FROM owned_team ownedTeam
                        WHERE ownedTeam.team_id = :cursorTeamId
                        LIMIT 1
                    ),
                    (
                        SELECT max(ownedTeam.row_number) + 1
                        FROM owned_team ownedTeam
                    )
                ) AS row_number
            )
            SELECT ownedTeam.*
            FROM owned_team ownedTeam, cursor_index cursorIndex
            WHERE
            CASE WHEN :cursorTeamId IS NOT NULL THEN
                ownedTeam.row_number <= cursorIndex.row_number + :limit AND ownedTeam.row_number > cursorIndex.row_number
            ELSE
                ownedTeam.row_number <= :limit
            END
            """)
    List<AccountTeamOwnership> findAllByOwnerIdAfterCursor(UUID ownerId, UUID cursorTeamId, int limit);

    /**
     * Returns up to limit rows ending just before the cursor: cursor at row 5 with limit 2 gives
     * rows 3 and 4. A null or unknown cursor falls back to max + 1, which yields the owner's last
     * limit teams. greatest keeps the lower bound at zero or above near the start: cursor at row 2
     * with limit 5 gives row 1 only.
     */
    @Query("""
            WITH
            owned_team AS (
                SELECT row_number() OVER ( ORDER BY accountTeamOwnership.created_on ASC, accountTeamOwnership.id ASC ), accountTeamOwnership.*
                FROM account_team_ownership accountTeamOwnership
                WHERE accountTeamOwnership.account_id = :ownerId
            ),
            cursor_index AS (
                SELECT coalesce(
                    (
                        SELECT ownedTeam.row_number
                        FROM owned_team ownedTeam
                        WHERE ownedTeam.team_id = :cursorTeamId
                        LIMIT 1
                    ),
                    (
                        SELECT max(ownedTeam.row_number) + 1
                        FROM owned_team ownedTeam
                    )
                ) AS row_number
            )
            SELECT ownedTeam.*
            FROM owned_team ownedTeam, cursor_index cursorIndex
            WHERE ownedTeam.row_number >= greatest(0, cursorIndex.row_number - :limit)
            AND ownedTeam.row_number < cursorIndex.row_number
            """)
    List<AccountTeamOwnership> findAllByOwnerIdBeforeCursor(UUID ownerId, UUID cursorTeamId, int limit);
}
