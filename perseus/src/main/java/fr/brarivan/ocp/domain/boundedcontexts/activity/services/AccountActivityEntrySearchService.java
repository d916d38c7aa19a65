/*
 * Pages through one account's activity entries with a keyset cursor, and fetches the kind-specific
 * details of a single entry. findAllByAccountId reads the cursor id from the scroll position, then
 * returns either the first page or the result of the forward or backward helper. Each helper asks
 * the repository for limit + 1 rows, so an extra row shows that another page exists. It then makes
 * a one-row query in the opposite direction to set the other flag. The lookup methods map a base
 * entry id to its detail row.
 */
package fr.brarivan.ocp.domain.boundedcontexts.activity.services;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.activity.AccountActivityEntry;
import fr.brarivan.ocp.domain.boundedcontexts.activity.AccountCreationActivityEntry;
import fr.brarivan.ocp.domain.boundedcontexts.activity.AccountEnablementActivityEntry;
import fr.brarivan.ocp.domain.boundedcontexts.activity.AccountPasswordResetActivityEntry;
import fr.brarivan.ocp.domain.boundedcontexts.activity.repositories.IAccountActivityEntryRepository;
import fr.brarivan.ocp.domain.boundedcontexts.activity.repositories.IAccountCreationActivityEntryRepository;
import fr.brarivan.ocp.domain.boundedcontexts.activity.repositories.IAccountEnablementActivityEntryRepository;
import fr.brarivan.ocp.domain.boundedcontexts.activity.repositories.IAccountPasswordResetActivityEntryRepository;
import fr.brarivan.ocp.domain.boundedcontexts.activity.services.api.IAccountActivityEntrySearchService;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.web.domain.pagination.Window;
import org.springframework.data.domain.KeysetScrollPosition;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;

/**
 * Used to find account activity entries.
 *
 */
@Service
public class AccountActivityEntrySearchService implements IAccountActivityEntrySearchService {

    /**
     * Base entry repository, used for every paging query and for the cursor existence check.
     */
    private final IAccountActivityEntryRepository accountActivityRepository;

    /**
     * Detail repositories, one for each activity kind, used only by the lookups by base entry id.
     */
    private final IAccountCreationActivityEntryRepository accountCreationActivityRepositoryEntry;

    private final IAccountEnablementActivityEntryRepository accountEnablementActivityRepositoryEntry;

    private final IAccountPasswordResetActivityEntryRepository accountPasswordResetActivityRepositoryEntry;

    public AccountActivityEntrySearchService(IAccountActivityEntryRepository accountActivityRepository,
            IAccountCreationActivityEntryRepository accountCreationActivityRepositoryEntry,
            IAccountEnablementActivityEntryRepository accountEnablementActivityRepositoryEntry,
            IAccountPasswordResetActivityEntryRepository accountPasswordResetActivityRepositoryEntry) {
        this.accountActivityRepository = Objects.requireNonNull(accountActivityRepository);
        this.accountCreationActivityRepositoryEntry = Objects.requireNonNull(accountCreationActivityRepositoryEntry);
        this.accountEnablementActivityRepositoryEntry = Objects.requireNonNull(accountEnablementActivityRepositoryEntry);
        this.accountPasswordResetActivityRepositoryEntry = Objects.requireNonNull(accountPasswordResetActivityRepositoryEntry);
    }

    @Override
    public Window<AccountActivityEntry> findAllByAccountId(AggregateReference<Account, UUID> account, KeysetScrollPosition position, int limit) {
        // Default result
        Window<AccountActivityEntry> window = new Window<>(List.of(), index -> position, false, false);

        // A limit of zero or less returns the default: no entries, both flags false, and the
        // original position for every index.
        if (limit > 0) {
            // Only a String stored under the id key counts as a cursor. An absent key or a value
            // of any other type is treated as a request for the first page.
            var cursorActivityEntryKey = position.getKeys().get("id");
            if (cursorActivityEntryKey instanceof String) {
                var cursorKey = (String) cursorActivityEntryKey;
                // Throws IllegalArgumentException if the string is not a UUID.
                var cursorActivityEntryId = UUID.fromString(cursorKey);
                // An unknown cursor id keeps the empty default window instead of falling back to
                // the first page. This check looks up the id alone, without the account.
                if (this.accountActivityRepository.existsById(cursorActivityEntryId)) {
                    if (position.scrollsForward()) {
                        window = this.findAllForward(account, position, cursorActivityEntryId, limit);
                    } else if (position.scrollsBackward()) {
                        window = this.findAllByBackward(account, position, cursorActivityEntryId, limit);
                    }
                }
            } else {
                // First page: a null cursor selects rows 1 to limit + 1. For example, with limit
                // 10 and 11 rows returned, hasNext is true and the first 10 are kept. Nothing
                // precedes the first page, so hasPrevious is false.
                var activities = this.accountActivityRepository.findAllAfter(account.getId(), null, limit + 1);
                var hasNext = activities.size() > limit;
                var hasPrevious = false;
                window = new Window<>(activities.subList(0, Math.min(activities.size(), limit)), index -> position, hasNext, hasPrevious);
            }
        }
        return window;
    }

    /**
     * For example, with the cursor at row 5 and limit 3, rows 6 to 9 come back, hasNext is true
     * and rows 6 to 8 are kept. Asking for one row before row 6 finds the cursor row, so
     * hasPrevious is true whenever the page is not empty.
     */
    private Window<AccountActivityEntry> findAllForward(AggregateReference<Account, UUID> account, KeysetScrollPosition position, UUID cursorActivityEntryId, int limit) {
        var activityEntries = this.accountActivityRepository.findAllAfter(account.getId(), cursorActivityEntryId, limit + 1);
        var hasNext = activityEntries.size() > limit;
        var hasPrevious = false;
        // An empty page skips the previous check and reports hasPrevious as false.
        if (!activityEntries.isEmpty()) {
            var firstActivityEntryId = activityEntries.get(0).getId();
            hasPrevious = !this.accountActivityRepository.findAllBefore(account.getId(), firstActivityEntryId, 1).isEmpty();
        }
        return new Window<>(activityEntries.subList(0, Math.min(activityEntries.size(), limit)), index -> position, hasNext, hasPrevious);
    }

    /**
     * For example, with the cursor at row 10 and limit 3, rows 6 to 9 come back, so hasPrevious is
     * true. One row after row 9 exists, namely the cursor itself, so hasNext is true.
     */
    private Window<AccountActivityEntry> findAllByBackward(AggregateReference<Account, UUID> account, KeysetScrollPosition position, UUID cursorActivityEntryId, int limit) {
        var activityEntries = this.accountActivityRepository.findAllBefore(account.getId(), cursorActivityEntryId, limit + 1);
        var hasPrevious = activityEntries.size() > limit;
        var hasNext = false;
        if (!activityEntries.isEmpty()) {
            var lastActivityEntryId = activityEntries.get(activityEntries.size() - 1).getId();
            hasNext = !this.accountActivityRepository.findAllAfter(account.getId(), lastActivityEntryId, 1).isEmpty();
        }

        if (hasPrevious) {
            // hasPrevious means exactly limit + 1 rows came back, so this drops the row farthest
            // from the cursor. With 4 rows and limit 3 it keeps indexes 1 to 3, which are rows 7
            // to 9 in the example above.
            return new Window<>(activityEntries.subList(activityEntries.size() - limit, limit + 1), index -> position, hasNext, hasPrevious);
        } else {
            // At most limit rows came back, so all of them are kept. For example, a cursor at row
            // 4 with limit 3 returns rows 1 to 3.
            return new Window<>(activityEntries, index -> position, hasNext, hasPrevious);
        }
    }

    /**
     * Passes the base entry id straight to the creation repository. The result is empty when that
     * entry is unknown or of another kind.
     */
    @Override
    public Optional<AccountCreationActivityEntry> findAccountCreationActivityEntryByActivityId(UUID activityId) {
        return this.accountCreationActivityRepositoryEntry.findByAccountActivityEntryId(activityId);
    }
    /**
     * Same lookup against the enablement details.
     */
    @Override
    public Optional<AccountEnablementActivityEntry> findAccountEnablementActivityEntryByActivityId(UUID activityId) {
        return this.accountEnablementActivityRepositoryEntry.findByAccountActivityEntryId(activityId);
    }

    /**
     * Same lookup against the password reset details.
     */
    @Override
    public Optional<AccountPasswordResetActivityEntry> findAccountPasswordResetActivityEntryByActivityId(UUID activityId) {
        return this.accountPasswordResetActivityRepositoryEntry.findByAccountActivityEntryId(activityId);
    }


}
