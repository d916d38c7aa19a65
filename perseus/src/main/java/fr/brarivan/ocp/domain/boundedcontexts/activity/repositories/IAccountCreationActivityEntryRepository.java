/*
 * Stores the creation details of account activity, each tied to a base account activity entry, and
 * finds them from that base entry's id.
 */
package fr.brarivan.ocp.domain.boundedcontexts.activity.repositories;

import fr.brarivan.ocp.domain.boundedcontexts.activity.AccountCreationActivityEntry;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jdbc.repository.query.Query;
import org.springframework.data.repository.ListCrudRepository;
import org.springframework.data.repository.ListPagingAndSortingRepository;
import org.springframework.stereotype.Repository;

/**
 * Used to persist account creation activity entries.
 *
 */
@Repository
public interface IAccountCreationActivityEntryRepository extends ListPagingAndSortingRepository<AccountCreationActivityEntry, UUID>, ListCrudRepository<AccountCreationActivityEntry, UUID> {
    /**
     * Selects the creation row that points at the given base entry id. The Optional is empty when
     * no creation row points there, for instance when the base entry is of another kind.
     */
    @Query("""
        SELECT *
        FROM account_creation_activity_entry entry
        WHERE entry.account_activity_entry_id = :accountActivityEntryId
        """)
    Optional<AccountCreationActivityEntry> findByAccountActivityEntryId(UUID accountActivityEntryId);
}
