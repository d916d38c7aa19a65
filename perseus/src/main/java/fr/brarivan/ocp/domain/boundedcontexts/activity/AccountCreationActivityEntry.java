/*
 * Builds and exposes a stored record that links an account to the generic activity entry
 * describing its creation, together with the creation instant. Instances come only from the
 * Builder. newAccountCreationActivityEntry() returns a Builder, and its three setters store
 * non-null values. build(cause) then assigns a fresh random id, flags the entry as new and queues
 * an AccountCreationActivityEntryCreatedEvent on it. Built entries and rows read back share the
 * same getters; only isNew differs between them.
 */
package fr.brarivan.ocp.domain.boundedcontexts.activity;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.activity.events.AccountCreationActivityEntryCreatedEvent;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.boundedcontexts.AbstractValidatingAggregateRoot;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.data.domain.Persistable;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.data.relational.core.mapping.Column;
import org.springframework.data.relational.core.mapping.Table;

/**
 * Detail of an activity entry recording the creation of an account.
 */
@Table("account_creation_activity_entry")
public class AccountCreationActivityEntry extends AbstractValidatingAggregateRoot<AccountCreationActivityEntry> implements Persistable<UUID> {

    /**
     * Not mapped to a column. It is true only on entries made by build and stays false, the
     * default, on rows read back, so Spring Data inserts the former and updates the latter.
     */
    @Transient
    private boolean isNew;

    @Id
    private UUID id;

    /**
     * Holds just the account's UUID, not the Account aggregate, stored in the account_id column.
     */
    @Column("account_id")
    private AggregateReference<Account, UUID> account;

    @Column("account_activity_entry_id")
    private AggregateReference<AccountActivityEntry, UUID> accountActivityEntry;

    private Instant createdOn;

    @Override
    public UUID getId() {
        return this.id;
    }

    public AggregateReference<Account, UUID> getAccount() {
        return this.account;
    }

    public AggregateReference<AccountActivityEntry, UUID> getAccountActivityEntry() {
        return this.accountActivityEntry;
    }

    public Instant getCreatedOn() {
        return this.createdOn;
    }

    /**
     * Spring Data calls this to choose between insert and update. Since build sets the id itself,
     * a non-null id alone would otherwise be taken as an existing row.
     */
    @Override
    public boolean isNew() {
        return this.isNew;
    }

    public static Builder newAccountCreationActivityEntry() {
        return new Builder();
    }

    public static final class Builder {

        private AggregateReference<Account, UUID> account;

        private AggregateReference<AccountActivityEntry, UUID> accountActivityEntry;

        private Instant createdOn;

        private Builder() {
            // Prevent instantiation
        }

        public Builder account(AggregateReference<Account, UUID> account) {
            this.account = Objects.requireNonNull(account);
            return this;
        }

        public Builder accountActivityEntry(AggregateReference<AccountActivityEntry, UUID> accountActivityEntry) {
            this.accountActivityEntry = Objects.requireNonNull(accountActivityEntry);
            return this;
        }

        public Builder createdOn(Instant createdOn) {
            this.createdOn = Objects.requireNonNull(createdOn);
            return this;
        }

        /**
         * Re-checks every field because a setter may never have been called: a builder given only
         * account(...) throws NullPointerException here for the missing activity entry reference.
         * The event gets its own random id, distinct from the entry's, and reuses createdOn as its
         * instant.
         */
        public AccountCreationActivityEntry build(ICause cause) {
            var entry = new AccountCreationActivityEntry();
            entry.id = UUID.randomUUID();
            entry.isNew = true;
            entry.account = Objects.requireNonNull(this.account);
            entry.accountActivityEntry = Objects.requireNonNull(this.accountActivityEntry);
            entry.createdOn = Objects.requireNonNull(this.createdOn);
            entry.registerEvent(new AccountCreationActivityEntryCreatedEvent(UUID.randomUUID(), entry.createdOn, cause, entry));
            return entry;
        }
    }
}
