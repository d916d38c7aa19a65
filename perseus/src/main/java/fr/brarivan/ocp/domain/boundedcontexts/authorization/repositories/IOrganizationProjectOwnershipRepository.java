/*
 * Answers which projects owned by an organization a given account may see, and pages through those
 * project ids with a cursor. Each query builds the visible set as a union. It holds owned projects
 * whose visibility row is not private, and owned projects in an organization where the account has
 * an admin membership. The two listing queries add projects linked by a project access rule to a
 * team the account is a member of. The listing queries then number the visible projects newest
 * first and slice around the cursor project id. Project ids are strings here, while owners and
 * accounts are UUIDs.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.OrganizationProjectOwnership;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jdbc.repository.query.Query;
import org.springframework.data.repository.ListCrudRepository;
import org.springframework.data.repository.ListPagingAndSortingRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface IOrganizationProjectOwnershipRepository extends ListPagingAndSortingRepository<OrganizationProjectOwnership, UUID>, ListCrudRepository<OrganizationProjectOwnership, UUID> {
    /**
     * Only the public branch and the organization-admin branch make up this union. A project the
     * account reaches solely through a team access rule therefore yields false here, while the
     * listing queries below include it. Both branches keep only projects owned by ownerId, so a
     * projectId that ownerId does not own gives false. UNION removes duplicates, so a project that
     * is both public and admin-visible is counted once, and the count only decides between true
     * and false.
     */
    @Query("""
            WITH
            project_id_owned_by_organization AS (
                SELECT organization_project_ownership.project_id
                FROM organization_project_ownership
                WHERE organization_project_ownership.owner_id = :ownerId
            ),
            project_id_owned_by_organization_and_visible_by_current_account AS (
                (
                    SELECT projectVisibility.project_id
                    FROM project_visibility projectVisibility
                    WHERE projectVisibility.is_private = false
                    AND projectVisibility.project_id IN ( SELECT * FROM project_id_owned_by_organization )
                )
                UNION
                (
                    SELECT organization_project_ownership.project_id
                    FROM organization_project_ownership
                    INNER JOIN organization ON organization_project_ownership.owner_id = organization.id
                    INNER JOIN organization_membership membership ON membership.organization_id = organization.id
                    WHERE membership.member_id = :currentAccountId AND membership.role = 'admin'
                    AND organization_project_ownership.project_id IN ( SELECT * FROM project_id_owned_by_organization )
                )
            )
            SELECT CASE WHEN COUNT(*) > 0 THEN true ELSE false END
            FROM project_id_owned_by_organization_and_visible_by_current_account organizationProjectOwnership
            WHERE organizationProjectOwnership.project_id = :projectId
            """)
    boolean existsProjectVisibleByCurrentAccountAndOwnedByOwnerId(UUID ownerId, UUID currentAccountId, String projectId);

    /**
     * Numbers the visible projects by created_on descending and then id ascending, so row 1 is the
     * newest. It returns up to limit ids just before the cursor project: cursor at row 6 with
     * limit 3 gives rows 3 to 5. A null or unknown cursor falls back to max + 1, which yields the
     * oldest limit ids. greatest stops the lower bound from going below zero near the newest end:
     * cursor at row 2 with limit 5 gives row 1 only.
     */
    @Query("""
            WITH
            project_id_owned_by_organization AS (
                SELECT organization_project_ownership.project_id
                FROM organization_project_ownership
                WHERE organization_project_ownership.owner_id = :ownerId
            ),
            project_id_owned_by_organization_and_visible_by_current_account AS (
                (
                    SELECT projectVisibility.project_id
                    FROM project_visibility projectVisibility
                    WHERE projectVisibility.is_private = false
                    AND projectVisibility.project_id IN ( SELECT * FROM project_id_owned_by_organization )
                )
                UNION
                (
                    SELECT projectAccessRule.project_id
                    FROM team
                    INNER JOIN membership ON team.id = membership.team_id
                    INNER JOIN project_access_rule projectAccessRule ON team.id = projectAccessRule.team_id
                    WHERE membership.member_id = :currentAccountId
                    AND projectAccessRule.project_id IN ( SELECT * FROM project_id_owned_by_organization )
                )
                UNION
                (
                    SELECT organization_project_ownership.project_id
                    FROM organization_project_ownership
                    INNER JOIN organization ON organization_project_ownership.owner_id = organization.id
                    INNER JOIN organization_membership membership ON membership.organization_id = organization.id
                    WHERE membership.member_id = :currentAccountId AND membership.role = 'admin'
                    AND organization_project_ownership.project_id IN ( SELECT * FROM project_id_owned_by_organization )
                )
            ),
            organization_project_ownership_owned_by_organization_and_visible_by_current_account AS (
                SELECT row_number() OVER ( ORDER BY organization_project_ownership.created_on DESC, organization_project_ownership.id ASC ), project_id
                FROM organization_project_ownership
                WHERE organization_project_ownership.project_id IN ( SELECT * FROM project_id_owned_by_organization_and_visible_by_current_account )
                ORDER BY organization_project_ownership.created_on DESC, organization_project_ownership.id ASC
            ),
            cursor_index AS (
                SELECT coalesce(
                    (
                        SELECT projectOwned.row_number
                        FROM organization_project_ownership_owned_by_organization_and_visible_by_current_account projectOwned
                        WHERE projectOwned.project_id = :cursorProjectId
                        LIMIT 1
                    ),
                    (
                        SELECT max(projectOwned.row_number) + 1
                        FROM organization_project_ownership_owned_by_organization_and_visible_by_current_account projectOwned
                    )
                ) AS row_number
            )
            SELECT projectOwned.project_id
            FROM organization_project_ownership_owned_by_organization_and_visible_by_current_account projectOwned, cursor_index cursorIndex
            WHERE projectOwned.row_number >= GREATEST(0, cursorIndex.row_number - :limit)
            AND projectOwned.row_number < cursorIndex.row_number
            """)
    List<String> findAllVisibleProjectIdsByCurrentAccountIdAndOwnedByOwnerIdBeforeCursor(UUID ownerId, UUID currentAccountId, String cursorProjectId, int limit);

    /**
     * Uses the same visibility union and numbering as the before-cursor query, but an unknown
     * cursor falls back to 0 rather than to max + 1. A null cursor takes the ELSE branch and
     * returns rows 1 to limit. A non-null cursor returns the rows after it: cursor at row 2 with
     * limit 4 gives rows 3 to 6. A cursor id that is not among the visible projects starts from 0,
     * so it returns the same first limit ids as the null case.
     */
    @Query("""
            WITH
            project_id_owned_by_organization AS (
                SELECT organization_project_ownership.project_id
                FROM organization_project_ownership
                WHERE organization_project_ownership.owner_id = :ownerId
            ),
            project_id_owned_by_organization_and_visible_by_current_account AS (
                (
                    SELECT projectVisibility.project_id
                    FROM project_visibility projectVisibility
                    WHERE projectVisibility.is_private = false
                    AND projectVisibility.project_id IN ( SELECT * FROM project_id_owned_by_organization )
                )
                UNION
                (
                    SELECT projectAccessRule.project_id
                    FROM team
                    INNER JOIN membership ON team.id = membership.team_id
                    INNER JOIN project_access_rule projectAccessRule ON team.id = projectAccessRule.team_id
                    WHERE membership.member_id = :currentAccountId
                    AND projectAccessRule.project_id IN ( SELECT * FROM project_id_owned_by_organization )
                )
                UNION
                (
                    SELECT organization_project_ownership.project_id
                    FROM organization_project_ownership
                    INNER JOIN organization ON organization_project_ownership.owner_id = organization.id
                    INNER JOIN organization_membership membership ON membership.organization_id = organization.id
                    WHERE membership.member_id = :currentAccountId AND membership.role = 'admin'
                    AND organization_project_ownership.project_id IN ( SELECT * FROM project_id_owned_by_organization )
                )
            ),
            organization_project_ownership_owned_by_organization_and_visible_by_current_account AS (
                SELECT row_number() OVER ( ORDER BY organization_project_ownership.created_on DESC, organization_project_ownership.id ASC ), project_id
                FROM organization_project_ownership
                WHERE organization_project_ownership.project_id IN ( SELECT * FROM project_id_owned_by_organization_and_visible_by_current_account )
                ORDER BY organization_project_ownership.created_on DESC, organization_project_ownership.id ASC
            ),
            cursor_index AS (
                SELECT coalesce(
                    (
                        SELECT projectOwned.row_number
                        FROM organization_project_ownership_owned_by_organization_and_visible_by_current_account projectOwned
                        WHERE projectOwned.project_id = :cursorProjectId
                        LIMIT 1
                    ),
                    0
                ) AS row_number
            )
            SELECT projectOwned.project_id
            FROM organization_project_ownership_owned_by_organization_and_visible_by_current_account projectOwned, cursor_index cursorIndex
            WHERE
            CASE WHEN :cursorProjectId IS NOT NULL THEN
                projectOwned.row_number <= cursorIndex.row_number + :limit AND projectOwned.row_number > cursorIndex.row_number
            ELSE
                projectOwned.row_number <= :limit
            END
            """)
    List<String> findAllVisibleProjectIdsByCurrentAccountIdAndOwnedByOwnerIdAfterCursor(UUID ownerId, UUID currentAccountId, String cursorProjectId, int limit);

    /**
     * Returns every ownership row for the project as a list, so a project id with no rows gives an
     * empty list.
     */
    @Query("""
            SELECT * FROM organization_project_ownership
            WHERE organization_project_ownership.project_id = :projectId
            """)
    List<OrganizationProjectOwnership> findAllByProjectId(String projectId);

    /**
     * Returns an unordered list of all ownership rows held by one organization, with no visibility
     * filter applied.
     */
    @Query("""
            SELECT * FROM organization_project_ownership
            WHERE organization_project_ownership.owner_id = :ownerId
            """)
    List<OrganizationProjectOwnership> findAllByOwnerId(UUID ownerId);

}
