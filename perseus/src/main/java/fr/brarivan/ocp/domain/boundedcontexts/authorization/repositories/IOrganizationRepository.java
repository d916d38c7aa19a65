/*
 * Looks up organizations by name and by an account's memberships, on top of the inherited Spring
 * Data CRUD and paging methods. Two membership views recur: organizations where the account's
 * membership role is admin, and organizations where it has any membership at all. Both views have
 * an existence check, and the admin view also has a full alphabetical list. The cursor queries
 * number organizations by name, starting at 1. They return the page just before or just after a
 * cursor organization name, so a caller pages by passing the name found at a page edge.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.Organization;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jdbc.repository.query.Query;
import org.springframework.data.repository.ListCrudRepository;
import org.springframework.data.repository.ListPagingAndSortingRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface IOrganizationRepository extends ListPagingAndSortingRepository<Organization, UUID>, ListCrudRepository<Organization, UUID> {

    /**
     * Counts the rows with this exact name and maps a positive count to true, so a missing name
     * yields false rather than null.
     */
    @Query("""
            SELECT CASE WHEN COUNT(*) > 0 THEN true ELSE false END
            FROM organization
            WHERE organization.name = :name
            """)
    boolean existsByName(String name);

    /**
     * Expects the name to match at most one row; an unknown name gives an empty Optional.
     */
    @Query("""
            SELECT *
            FROM organization
            WHERE organization.name = :name
            """)
    Optional<Organization> findByName(String name);

    /**
     * True when ownerId holds at least one membership with the role admin in any organization.
     */
    @Query("""
            SELECT CASE WHEN COUNT(*) > 0 THEN true ELSE false END
            FROM organization
            INNER JOIN organization_membership membership ON membership.organization_id = organization.id
            WHERE membership.member_id = :ownerId AND membership.role = 'admin'
            """)
    boolean existsOrganizationWithOwnerIdAsAdmin(UUID ownerId, String role);

    /**
     * True when memberId holds any membership in any organization, whatever the role.
     */
    @Query("""
            SELECT CASE WHEN COUNT(*) > 0 THEN true ELSE false END
            FROM organization
            INNER JOIN organization_membership membership ON membership.organization_id = organization.id
            WHERE membership.member_id = :memberId
            """)
    boolean existsOrganizationWithMemberId(UUID memberId, String role);

    /**
     * Returns the unpaged admin list, sorted by name in the same order the admin cursor queries
     * use for numbering.
     */
    @Query("""
            SELECT organization.*
            FROM organization
            INNER JOIN organization_membership membership ON membership.organization_id = organization.id
            WHERE membership.member_id = :ownerId AND membership.role = 'admin'
            ORDER BY organization.name ASC
            """)
    List<Organization> findAllWithOwnerIdAsAdmin(UUID ownerId);

    /**
     * Row numbers follow name order from 1, and LIMIT 1 keeps a single number for the cursor name.
     * The query returns up to limit organizations just before the cursor: cursor at row 4 with
     * limit 10 gives rows 1 to 3, because greatest keeps the lower bound at zero. A null or
     * unknown name falls back to max + 1, which returns the last limit organizations.
     */
    @Query("""
            WITH
            owned_organization AS (
                SELECT row_number() OVER ( ORDER BY organization.name ASC ), organization.*
                FROM organization
                INNER JOIN organization_membership membership ON membership.organization_id = organization.id
                WHERE membership.member_id = :ownerId AND membership.role = 'admin'
                ORDER BY organization.name ASC
            ),
            cursor_index AS (
                SELECT coalesce(
                    (
                        SELECT ownedOrganization.row_number
                        FROM owned_organization ownedOrganization
                        WHERE ownedOrganization.name = :cursorOrganizationName
                        LIMIT 1
                    ),
                    (
                        SELECT max(ownedOrganization.row_number) + 1
                        FROM owned_organization ownedOrganization
                    )
                ) AS row_number
            )
            SELECT ownedOrganization.*
            FROM owned_organization ownedOrganization, cursor_index cursorIndex
            WHERE ownedOrganization.row_number >= greatest(0, cursorIndex.row_number - :limit)
            AND ownedOrganization.row_number < cursorIndex.row_number
            """)
    List<Organization> findAllWithOwnerIdAsAdminBeforeCursor(UUID ownerId, String cursorOrganizationName, int limit);

    /**
     * Slices rows the same way as the admin before-cursor query, but numbers every organization
     * where memberId has a membership, whatever the role.
     */
    @Query("""
            WITH
            owned_organization AS (
                SELECT row_number() OVER ( ORDER BY organization.name ASC ), organization.*
                FROM organization
                INNER JOIN organization_membership membership ON membership.organization_id = organization.id
                WHERE membership.member_id = :memberId
                ORDER BY organization.name ASC
            ),
            cursor_index AS (
                SELECT coalesce(
                    (
                        SELECT ownedOrganization.row_number
                        FROM owned_organization ownedOrganization
                        WHERE ownedOrganization.name = :cursorOrganizationName
                        LIMIT 1
                    ),
                    (
                        SELECT max(ownedOrganization.row_number) + 1
                        FROM owned_organization ownedOrganization
                    )
                ) AS row_number
            )
            SELECT ownedOrganization.*
            FROM owned_organization ownedOrganization, cursor_index cursorIndex
            WHERE ownedOrganization.row_number >= greatest(0, cursorIndex.row_number - :limit)
            AND ownedOrganization.row_number < cursorIndex.row_number
            """)
    List<Organization> findAllWithMemberIdBeforeCursor(UUID memberId, String cursorOrganizationName, int limit);

    /**
     * A non-empty cursor name returns up to limit rows after it: cursor at row 3 with limit 2
     * gives rows 4 and 5. An unknown non-empty name falls back to max + 1 and so returns nothing.
     * An empty name takes the ELSE branch and returns rows 1 to limit. A null name also takes the
     * ELSE branch, because NULL <> '' is not true in SQL.
     */
    @Query("""
            WITH
            owned_organization AS (
                SELECT row_number() OVER ( ORDER BY organization.name ASC ), organization.*
                FROM organization
                INNER JOIN organization_membership membership ON membership.organization_id = organization.id
                WHERE membership.member_id = :ownerId AND membership.role = 'admin'
                ORDER BY organization.name ASC
            ),
            cursor_index AS (
                SELECT coalesce(
                    (
                        SELECT ownedOrganization.row_number
                        FROM owned_organization ownedOrganization
                        WHERE ownedOrganization.name = :cursorOrganizationName
                        LIMIT 1
                    ),
                    (
                        SELECT max(ownedOrganization.row_number) + 1
                        FROM owned_organization ownedOrganization
                    )
                ) AS row_number
            )
            SELECT ownedOrganization.*
            FROM owned_organization ownedOrganization, cursor_index cursorIndex
            WHERE
            CASE WHEN :cursorOrganizationName <> '' THEN
                ownedOrganization.row_number <= cursorIndex.row_number + :limit AND ownedOrganization.row_number > cursorIndex.row_number
            ELSE
                ownedOrganization.row_number <= :limit
            END
            """)
    List<Organization> findAllWithOwnerIdAsAdminAfterCursor(UUID ownerId, String cursorOrganizationName, int limit);

    /**
     * Applies the same cursor rules as the admin after-cursor query, including the handling of
     * empty and null names. They apply to every organization where memberId has any membership.
     */
    @Query("""
            WITH
            owned_organization AS (
                SELECT row_number() OVER ( ORDER BY organization.name ASC ), organization.*
                FROM organization
                INNER JOIN organization_membership membership ON membership.organization_id = organization.id
                WHERE membership.member_id = :memberId
                ORDER BY organization.name ASC
            ),
            cursor_index AS (
                SELECT coalesce(
                    (
                        SELECT ownedOrganization.row_number
                        FROM owned_organization ownedOrganization
                        WHERE ownedOrganization.name = :cursorOrganizationName
                        LIMIT 1
                    ),
                    (
                        SELECT max(ownedOrganization.row_number) + 1
                        FROM owned_organization ownedOrganization
                    )
                ) AS row_number
            )
            SELECT ownedOrganization.*
            FROM owned_organization ownedOrganization, cursor_index cursorIndex
            WHERE
            CASE WHEN :cursorOrganizationName <> '' THEN
                ownedOrganization.row_number <= cursorIndex.row_number + :limit AND ownedOrganization.row_number > cursorIndex.row_number
            ELSE
                ownedOrganization.row_number <= :limit
            END
            """)
    List<Organization> findAllWithMemberIdAfterCursor(UUID memberId, String cursorOrganizationName, int limit);
}
