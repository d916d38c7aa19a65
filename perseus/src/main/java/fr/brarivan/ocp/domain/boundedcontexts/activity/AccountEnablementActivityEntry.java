/*
 * Builds and exposes a stored record of an account being switched on or off. It holds which
 * account, which generic activity entry it details, the new enabled value, and when and by which
 * account the change was made. It is built only through the Builder: build(cause) checks that the
 * references and the timestamp are set, assigns a random id, marks the entry new and queues an
 * AccountEnablementActivityEntryCreatedEvent carrying it. The isNew flag is the only state that
 * differs between a freshly built entry and one read from the table.
 */
package fr.brarivan.ocp.domain.boundedcontexts.activity;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.activity.events.AccountEnablementActivityEntryCreatedEvent;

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
 * Detail of an activity entry recording that an account was enabled or disabled.
 */
@Table("account_enablement_activity_entry")
public class AccountEnablementActivityEntry extends AbstractValidatingAggregateRoot<AccountEnablementActivityEntry> implements Persistable<UUID> {

    /**
     * Transient, so never stored. It is true after build and false on loaded rows, which makes
     * Spring Data insert new entries even though their id is already set.
     */
    @Transient
    private boolean isNew;

    @Id
    private UUID id;

    @Column("account_id")
    private AggregateReference<Account, UUID> account;

    @Column("account_activity_entry_id")
    private AggregateReference<AccountActivityEntry, UUID> accountActivityEntry;

    /**
     * The state the account was put into: true for enabled, false for disabled.
     */
    private boolean enabled;

    private Instant modifiedOn;

    /**
     * The account that made the change, referenced by UUID only; it may differ from account.
     */
    private AggregateReference<Account, UUID> modifiedBy;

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

    public boolean isEnabled() {
        return this.enabled;
    }

    public Instant getModifiedOn() {
        return this.modifiedOn;
    }

    public AggregateReference<Account, UUID> getModifiedBy() {
        return this.modifiedBy;
    }

    @Override
    public boolean isNew() {
        return this.isNew;
    }

    public static Builder newAccountEnablementActivityEntry() {
        return new Builder();
    }

    public static final class Builder {

        private AggregateReference<Account, UUID> account;

        private AggregateReference<AccountActivityEntry, UUID> accountActivityEntry;

        /**
         * Primitive, so it defaults to false: a builder on which enabled(...) is never called
         * produces a disablement entry without error.
         */
        private boolean enabled;

        private Instant modifiedOn;

        private AggregateReference<Account, UUID> modifiedBy;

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

        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder modifiedOn(Instant modifiedOn) {
            this.modifiedOn = Objects.requireNonNull(modifiedOn);
            return this;
        }

        public Builder modifiedBy(AggregateReference<Account, UUID> modifiedBy) {
            this.modifiedBy = Objects.requireNonNull(modifiedBy);
            return this;
        }

        /**
         * account, accountActivityEntry, modifiedOn and modifiedBy must all have been set, or
         * NullPointerException is thrown; enabled is copied as is. The event uses modifiedOn as
         * its instant and has its own random id, distinct from the entry's.
         */
        public AccountEnablementActivityEntry build(ICause cause) {
            var entry = new AccountEnablementActivityEntry();
            entry.id = UUID.randomUUID();
            entry.isNew = true;
            entry.account = Objects.requireNonNull(this.account);
            entry.accountActivityEntry = Objects.requireNonNull(this.accountActivityEntry);
            entry.enabled = this.enabled;
            entry.modifiedOn = Objects.requireNonNull(this.modifiedOn);
            entry.modifiedBy = Objects.requireNonNull(this.modifiedBy);
            entry.registerEvent(new AccountEnablementActivityEntryCreatedEvent(UUID.randomUUID(), entry.modifiedOn, cause, entry));
            return entry;
        }
    }
}
