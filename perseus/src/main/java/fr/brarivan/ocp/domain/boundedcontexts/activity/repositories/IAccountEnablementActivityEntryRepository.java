/*
 * Stores the enablement details of account activity, each holding the new enabled state and tied
 * to a base account activity entry, and finds them from that base entry's id.
 */
package fr.brarivan.ocp.domain.boundedcontexts.activity.repositories;

import fr.brarivan.ocp.domain.boundedcontexts.activity.AccountEnablementActivityEntry;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jdbc.repository.query.Query;
import org.springframework.data.repository.ListCrudRepository;
import org.springframework.data.repository.ListPagingAndSortingRepository;
import org.springframework.stereotype.Repository;

/**
 * Used to persist account enablement activity entries.
 *
 */
@Repository
public interface IAccountEnablementActivityEntryRepository extends ListPagingAndSortingRepository<AccountEnablementActivityEntry, UUID>, ListCrudRepository<AccountEnablementActivityEntry, UUID> {
    /**
     * Selects the enablement row linked to the given base entry id. The Optional is empty when
     * none is linked, as for a base entry of a different kind.
     */
    @Query("""
        SELECT *
        FROM account_enablement_activity_entry entry
        WHERE entry.account_activity_entry_id = :accountActivityEntryId
        """)
    Optional<AccountEnablementActivityEntry> findByAccountActivityEntryId(UUID accountActivityEntryId);
}
