/*
 * Records which organization owns which team, and lists an organization's teams page by page, on
 * top of the inherited Spring Data CRUD and paging methods. Both cursor queries number the
 * organization's ownership rows by creation time and then by id. They find the cursor team's
 * number and slice the rows after or before it, so a caller pages forward or back by passing the
 * team id at a page edge.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.OrganizationTeamOwnership;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jdbc.repository.query.Query;
import org.springframework.data.repository.ListCrudRepository;
import org.springframework.data.repository.ListPagingAndSortingRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface IOrganizationTeamOwnershipRepository extends ListPagingAndSortingRepository<OrganizationTeamOwnership, UUID>, ListCrudRepository<OrganizationTeamOwnership, UUID> {

    /**
     * Expects at most one owning organization per team; a team with no ownership row gives an
     * empty Optional.
     */
    @Query("""
            SELECT * FROM organization_team_ownership
            WHERE organization_team_ownership.team_id = :teamId
            """)
    Optional<OrganizationTeamOwnership> findByTeamId(UUID teamId);

    /**
     * A count of matching rows becomes the boolean, so it is false when this organization does not
     * own this team.
     */
    @Query("""
            SELECT CASE WHEN COUNT(*) > 0 THEN true ELSE false END
            FROM organization_team_ownership
            WHERE organization_team_ownership.organization_id = :organizationId
            AND organization_team_ownership.team_id = :teamId
            """)
    boolean existsTeamOwnedOrganizationId(UUID organizationId, UUID teamId);

    /**
     * Joins through organization so that callers select by organization name rather than id; an
     * unknown name gives an empty list.
     */
    @Query("""
            SELECT organizationTeamOwnership.*
            FROM organization_team_ownership organizationTeamOwnership
            INNER JOIN organization ON organizationTeamOwnership.organization_id = organization.id
            WHERE organization.name = :organizationName
            """)
    List<OrganizationTeamOwnership> findAllTeamsByOrganizationName(String organizationName);

    /**
     * The cursor is cast to uuid before the null test that picks the branch. A null cursor returns
     * rows 1 to limit. A known cursor returns the rows after it: cursor at row 2 with limit 5
     * gives rows 3 to 7. A cursor team outside this organization falls back to max + 1 and returns
     * nothing.
     */
    @Query("""
            WITH
            owned_team AS (
                SELECT row_number() OVER ( ORDER BY organizationTeamOwnership.created_on ASC, organizationTeamOwnership.id ASC ), organizationTeamOwnership.*
                FROM organization_team_ownership organizationTeamOwnership
                WHERE organizationTeamOwnership.organization_id = :organizationId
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
            CASE WHEN CAST(:cursorTeamId AS uuid) IS NOT NULL THEN
                ownedTeam.row_number <= cursorIndex.row_number + :limit AND ownedTeam.row_number > cursorIndex.row_number
            ELSE
                ownedTeam.row_number <= :limit
            END
            """)
    List<OrganizationTeamOwnership> findAllTeamsByOrganizationIdAfterCursor(UUID organizationId, UUID cursorTeamId, int limit);

    /**
     * Returns up to limit rows ending just before the cursor: cursor at row 7 with limit 3 gives
     * rows 4 to 6. A null or unknown cursor falls back to max + 1, which yields the organization's
     * last limit teams. For an organization with no teams, max is null, so the result is empty.
     */
    @Query("""
            WITH
            owned_team AS (
                SELECT row_number() OVER ( ORDER BY organizationTeamOwnership.created_on ASC, organizationTeamOwnership.id ASC ), organizationTeamOwnership.*
                FROM organization_team_ownership organizationTeamOwnership
                WHERE organizationTeamOwnership.organization_id = :organizationId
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
    List<OrganizationTeamOwnership> findAllTeamsByOrganizationIdBeforeCursor(UUID organizationId, UUID cursorTeamId, int limit);
}
