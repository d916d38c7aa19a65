/*
 * Persists one entry of an account's activity feed in the account_activity_entry table, recording
 * whose feed it belongs to, its kind, when it was created and, optionally, by whom. Instances come
 * from the builder, which generates the id, marks the entry as new and registers a creation event.
 * The Persistable contract lets Spring Data JDBC insert such fresh entries rather than update
 * them.
 */
package fr.brarivan.ocp.domain.boundedcontexts.activity;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.activity.events.AccountActivityEntryCreatedEvent;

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
 * Generic entry of the activity feed of an account; its kind tells which detail entry holds the rest.
 */
@Table("account_activity_entry")
public class AccountActivityEntry extends AbstractValidatingAggregateRoot<AccountActivityEntry> implements Persistable<UUID> {

    /**
     * Not stored; true only on entries produced by the builder and false on entries read back from
     * the database, which is what makes saving a fresh entry an insert.
     */
    @Transient
    private boolean isNew;

    @Id
    private UUID id;

    @Column("account_id")
    private AggregateReference<Account, UUID> account;

    private ActivityEntryKind kind;

    private Instant createdOn;

    /**
     * May be null, since the builder does not require a creator.
     */
    private AggregateReference<Account, UUID> createdBy;

    @Override
    public UUID getId() {
        return this.id;
    }

    public AggregateReference<Account, UUID> getAccount() {
        return this.account;
    }

    public ActivityEntryKind getKind() {
        return this.kind;
    }

    public Instant getCreatedOn() {
        return this.createdOn;
    }

    public AggregateReference<Account, UUID> getCreatedBy() {
        return this.createdBy;
    }

    @Override
    public boolean isNew() {
        return this.isNew;
    }

    public static Builder newAccountActivityEntry() {
        return new Builder();
    }

    public static final class Builder {

        private AggregateReference<Account, UUID> account;

        private ActivityEntryKind kind;

        private Instant createdOn;

        private AggregateReference<Account, UUID> createdBy;

        private Builder() {
            // Prevent instantiation
        }

        public Builder account(AggregateReference<Account, UUID> account) {
            this.account = Objects.requireNonNull(account);
            return this;
        }

        public Builder kind(ActivityEntryKind kind) {
            this.kind = Objects.requireNonNull(kind);
            return this;
        }

        public Builder createdOn(Instant createdOn) {
            this.createdOn = Objects.requireNonNull(createdOn);
            return this;
        }

        /**
         * Unlike the other setters, this one accepts null, leaving the entry without a creator.
         */
        public Builder createdBy(AggregateReference<Account, UUID> createdBy) {
            this.createdBy = createdBy;
            return this;
        }

        /**
         * account, kind and createdOn must have been set, or requireNonNull throws; each entry
         * gets a fresh random id, while its creation event gets a separate random id and reuses
         * createdOn as its time.
         */
        public AccountActivityEntry build(ICause cause) {
            var entry = new AccountActivityEntry();
            entry.id = UUID.randomUUID();
            entry.isNew = true;
            entry.account = Objects.requireNonNull(this.account);
            entry.kind = Objects.requireNonNull(this.kind);
            entry.createdOn = Objects.requireNonNull(this.createdOn);
            entry.createdBy = this.createdBy;
            // The event carries the cause passed to build together with the entry itself.
            entry.registerEvent(new AccountActivityEntryCreatedEvent(UUID.randomUUID(), entry.createdOn, cause, entry));
            return entry;
        }
    }
}
