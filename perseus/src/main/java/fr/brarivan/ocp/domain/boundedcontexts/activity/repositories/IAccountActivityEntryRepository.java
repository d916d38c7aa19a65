/*
 * Stores base account activity entries and pages through one account's entries with a cursor. Both
 * paging queries number the account's entries by created_on, newest first, find the cursor entry's
 * row number, and keep a band of rows beside it. The search service calls them with limit + 1 to
 * learn whether rows lie past the page, or with 1 to test one step beyond it.
 */
package fr.brarivan.ocp.domain.boundedcontexts.activity.repositories;

import fr.brarivan.ocp.domain.boundedcontexts.activity.AccountActivityEntry;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jdbc.repository.query.Query;
import org.springframework.data.repository.ListCrudRepository;
import org.springframework.data.repository.ListPagingAndSortingRepository;
import org.springframework.stereotype.Repository;

/**
 * Used to persist account activity entries.
 *
 */
@Repository
public interface IAccountActivityEntryRepository extends ListPagingAndSortingRepository<AccountActivityEntry, UUID>, ListCrudRepository<AccountActivityEntry, UUID> {
    /**
     * Returns up to limit entries that follow the cursor in newest-first order. For example, a
     * cursor at row 5 with limit 3 yields rows 6 to 8. A null cursor yields rows 1 to limit. A
     * non-null cursor that is not among this account's entries gets row number 0, so it also
     * yields the first limit rows.
     */
    @Query("""
            WITH account_activity_entries as (
                SELECT row_number() OVER (ORDER BY account_activity_entry.created_on DESC) AS row_number, account_activity_entry.*
                FROM account_activity_entry
                WHERE account_activity_entry.account_id = :accountId
            ),
            cursor_index AS (
                SELECT COALESCE(
                    (
                        SELECT entries.row_number
                        FROM account_activity_entries entries
                        WHERE entries.id = :cursorId
                        LIMIT 1
                    ),
                    0
                ) AS row_number
            )
            SELECT entries.*
            FROM account_activity_entries entries, cursor_index cursorIndex
            WHERE
            CASE WHEN CAST(:cursorId AS uuid) IS NOT NULL THEN
                entries.row_number <= cursorIndex.row_number + :limit
                AND entries.row_number > cursorIndex.row_number
            ELSE
                entries.row_number <= :limit
            END
            """)
    List<AccountActivityEntry> findAllAfter(UUID accountId, UUID cursorId, int limit);

    /**
     * Returns up to limit entries that precede the cursor. For example, a cursor at row 5 with
     * limit 3 yields rows 2 to 4, and a cursor at row 2 yields only row 1 because the lower bound
     * is clamped at 0. An unknown cursor gets row number 0, so no row matches and the list is
     * empty.
     */
    @Query("""
            WITH account_activity_entries as (
                SELECT row_number() OVER (ORDER BY account_activity_entry.created_on DESC) AS row_number, account_activity_entry.*
                FROM account_activity_entry
                WHERE account_activity_entry.account_id = :accountId
            ),
            cursor_index AS (
                SELECT COALESCE(
                    (
                        SELECT entries.row_number
                        FROM account_activity_entries entries
                        WHERE entries.id = :cursorId
                        LIMIT 1
                    ),
                    0
                ) AS row_number
            )
            SELECT entries.*
            FROM account_activity_entries entries, cursor_index cursorIndex
            WHERE entries.row_number >= greatest(0, cursorIndex.row_number - :limit)
            AND entries.row_number < cursorIndex.row_number
            """)
    List<AccountActivityEntry> findAllBefore(UUID accountId, UUID cursorId, int limit);
}
