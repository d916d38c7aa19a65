/*
 * Records account activity as two linked rows. A base entry carries the account, kind, time and
 * author, and a kind-specific detail entry points back to that base entry by id. Each public
 * method first calls the private helper to build and save the base entry with the given kind. It
 * then builds its own detail entry with the same cause, saves it, and returns it wrapped in
 * Success. None of the methods shown has a path that returns a failure.
 */
package fr.brarivan.ocp.domain.boundedcontexts.activity.services;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.activity.AccountActivityEntry;
import fr.brarivan.ocp.domain.boundedcontexts.activity.AccountCreationActivityEntry;
import fr.brarivan.ocp.domain.boundedcontexts.activity.AccountEnablementActivityEntry;
import fr.brarivan.ocp.domain.boundedcontexts.activity.AccountPasswordResetActivityEntry;
import fr.brarivan.ocp.domain.boundedcontexts.activity.ActivityEntryKind;
import fr.brarivan.ocp.domain.boundedcontexts.activity.repositories.IAccountActivityEntryRepository;
import fr.brarivan.ocp.domain.boundedcontexts.activity.repositories.IAccountCreationActivityEntryRepository;
import fr.brarivan.ocp.domain.boundedcontexts.activity.repositories.IAccountEnablementActivityEntryRepository;
import fr.brarivan.ocp.domain.boundedcontexts.activity.repositories.IAccountPasswordResetActivityEntryRepository;
import fr.brarivan.ocp.domain.boundedcontexts.activity.services.api.IAccountActivityCreationService;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;

/**
 * Orchestration service to deal with AccountActivity creation.
 *
 */
@Service
public class AccountActivityCreationService implements IAccountActivityCreationService {

    /**
     * Saves the base entries that every detail entry references; the paged activity list reads
     * from these.
     */
    private final IAccountActivityEntryRepository accountActivityRepository;

    /**
     * Detail repositories, one for each activity kind, each written only by its matching create
     * method.
     */
    private final IAccountCreationActivityEntryRepository accountCreationActivityRepository;

    private final IAccountEnablementActivityEntryRepository accountEnablementActivityRepository;

    private final IAccountPasswordResetActivityEntryRepository accountPasswordResetActivityRepository;

    /**
     * Fails fast with NullPointerException if any repository is missing.
     */
    public AccountActivityCreationService(IAccountActivityEntryRepository accountActivityRepository, IAccountCreationActivityEntryRepository accountCreationActivityRepository, IAccountEnablementActivityEntryRepository accountEnablementActivityRepository, IAccountPasswordResetActivityEntryRepository accountPasswordResetActivityRepository) {
        this.accountActivityRepository = Objects.requireNonNull(accountActivityRepository);
        this.accountCreationActivityRepository = Objects.requireNonNull(accountCreationActivityRepository);
        this.accountEnablementActivityRepository = Objects.requireNonNull(accountEnablementActivityRepository);
        this.accountPasswordResetActivityRepository = Objects.requireNonNull(accountPasswordResetActivityRepository);
    }

    @Override
    public IResult<AccountCreationActivityEntry> createAccountCreationActivityEntry(ICause cause, AggregateReference<Account, UUID> account, Instant createdOn) {
        // The account is passed as both subject and author, so a creation entry is always recorded
        // as made by the created account itself, at createdOn.
        AggregateReference<AccountActivityEntry, UUID> accountActivityEntry = createAccountActivityEntry(cause, account, ActivityEntryKind.ACCOUNT_CREATION, createdOn, account);
        AccountCreationActivityEntry accountCreationActivityEntry = AccountCreationActivityEntry.newAccountCreationActivityEntry()
                .account(account)
                .accountActivityEntry(accountActivityEntry)
                .createdOn(createdOn)
                .build(cause);
        // Saved after the base entry, so the reference it holds names a row that is already
        // stored.
        this.accountCreationActivityRepository.save(accountCreationActivityEntry);
        return new Success<>(accountCreationActivityEntry);
    }

    @Override
    public IResult<AccountEnablementActivityEntry> createAccountEnablementActivityEntry(ICause cause, AggregateReference<Account, UUID> account, boolean enabled, Instant modifiedOn, AggregateReference<Account, UUID> modifiedBy) {
        // The modification time and modifier become the base entry's createdOn and createdBy. The
        // paged activity list therefore orders this entry by when the change was made and
        // attributes it to whoever made it.
        AggregateReference<AccountActivityEntry, UUID> accountActivityEntry = createAccountActivityEntry(cause, account, ActivityEntryKind.ACCOUNT_ENABLEMENT, modifiedOn, modifiedBy);
        AccountEnablementActivityEntry accountEnablementActivityEntry = AccountEnablementActivityEntry.newAccountEnablementActivityEntry()
                .account(account)
                .accountActivityEntry(accountActivityEntry)
                .enabled(enabled)
                .modifiedOn(modifiedOn)
                .modifiedBy(modifiedBy)
                .build(cause);
        // The detail row keeps the enabled flag as given, true or false, next to the link to its
        // base entry.
        this.accountEnablementActivityRepository.save(accountEnablementActivityEntry);
        return new Success<>(accountEnablementActivityEntry);
    }

    @Override
    public IResult<AccountPasswordResetActivityEntry> createAccountPasswordResetActivityEntry(ICause cause, AggregateReference<Account, UUID> account, Instant modifiedOn, AggregateReference<Account, UUID> modifiedBy) {
        // Works the same way as enablement, but with no state flag: only when and by whom the
        // password was reset is kept.
        AggregateReference<AccountActivityEntry, UUID> accountActivityEntry = createAccountActivityEntry(cause, account, ActivityEntryKind.ACCOUNT_PASSWORD_RESET, modifiedOn, modifiedBy);
        AccountPasswordResetActivityEntry accountPasswordResetActivityEntry = AccountPasswordResetActivityEntry.newAccountPasswordResetActivityEntry()
                .account(account)
                .accountActivityEntry(accountActivityEntry)
                .modifiedOn(modifiedOn)
                .modifiedBy(modifiedBy)
                .build(cause);
        this.accountPasswordResetActivityRepository.save(accountPasswordResetActivityEntry);
        return new Success<>(accountPasswordResetActivityEntry);
    }

    /**
     * Builds the base entry for the given kind and saves it. It returns only a reference to its
     * id, which callers store in their detail entry instead of the whole aggregate.
     */
    private AggregateReference<AccountActivityEntry, UUID> createAccountActivityEntry(ICause cause, AggregateReference<Account, UUID> account, ActivityEntryKind activityEntryKind, Instant createdOn, AggregateReference<Account, UUID> createdBy) {
        var accountActivityEntry = AccountActivityEntry.newAccountActivityEntry()
                .account(account)
                .kind(activityEntryKind)
                .createdOn(createdOn)
                .createdBy(createdBy)
                .build(cause);
        this.accountActivityRepository.save(accountActivityEntry);

        // The reference is taken from the entry just saved, so each detail row links to exactly
        // one base row created in the same call.
        return AggregateReference.to(accountActivityEntry.getId());
    }
}
