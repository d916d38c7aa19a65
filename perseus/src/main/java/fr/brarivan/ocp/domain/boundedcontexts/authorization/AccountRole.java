/*
 * Records that one account holds one role, as a Spring Data JDBC aggregate that stores only the
 * ids of the account and the role plus audit fields. New instances come only from the nested
 * builder. The builder requires both references, stamps creation and modification with one shared
 * instant and actor, and registers a creation event. dispose registers a deletion event. The id is
 * generated in code rather than by the database, so the transient isNew flag is what tells Spring
 * Data to insert instead of update.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.AccountIdProvider;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.events.AccountRoleCreatedEvent;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.events.AccountRoleDeletedEvent;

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
 * Represents the fact that an account has a given role.
 *
 */
@Table("account_role")
public class AccountRole extends AbstractValidatingAggregateRoot<AccountRole> implements Persistable<UUID> {

    /**
     * Not persisted. It is true only on instances made by the builder and keeps its default false
     * on instances loaded from the database, so the first save inserts and later saves update.
     */
    @Transient
    private boolean isNew;

    @Id
    private UUID id;

    @Column("account_id")
    private AggregateReference<Account, UUID> account;

    @Column("role_id")
    private AggregateReference<Role, UUID> role;

    private Instant createdOn;

    private AggregateReference<Account, UUID> createdBy;

    private Instant lastModifiedOn;

    private AggregateReference<Account, UUID> lastModifiedBy;

    /**
     * Spring Data consults this because the id is already set before the first save, so it cannot
     * infer newness from a null id.
     */
    public boolean isNew() {
        return this.isNew;
    }

    @Override
    public UUID getId() {
        return this.id;
    }

    public AggregateReference<Account, UUID> getAccount() {
        return this.account;
    }

    public AggregateReference<Role, UUID> getRole() {
        return this.role;
    }

    public Instant getCreatedOn() {
        return this.createdOn;
    }

    public AggregateReference<Account, UUID> getCreatedBy() {
        return this.createdBy;
    }

    public Instant getLastModifiedOn() {
        return this.lastModifiedOn;
    }

    public AggregateReference<Account, UUID> getLastModifiedBy() {
        return this.lastModifiedBy;
    }

    /**
     * Only records the deletion event on this aggregate. It does not remove anything itself; the
     * row stays until the aggregate is actually deleted.
     */
    public void dispose(ICause cause) {
        this.registerEvent(new AccountRoleDeletedEvent(UUID.randomUUID(), Instant.now(), cause, this));
    }

    public static Builder newAccountRole() {
        return new Builder();
    }

    public static final class Builder {

        private AggregateReference<Account, UUID> account;

        private AggregateReference<Role, UUID> role;

        private Builder() {
            // Prevent instantiation
        }

        public Builder account(AggregateReference<Account, UUID> accountId) {
            this.account = Objects.requireNonNull(accountId);
            return this;
        }

        public Builder role(AggregateReference<Role, UUID> roleId) {
            this.role = Objects.requireNonNull(roleId);
            return this;
        }

        /**
         * Throws NullPointerException if account or role was never set on the builder.
         */
        public AccountRole build(ICause cause) {
            var accountRole = new AccountRole();
            accountRole.isNew = true;
            accountRole.id = UUID.randomUUID();
            accountRole.account = Objects.requireNonNull(this.account);
            accountRole.role = Objects.requireNonNull(this.role);

            var currentUserId = AccountIdProvider.getCurrentAccount();
            // With no current account, the role's own account is credited as creator and last
            // modifier, so both audit references are set. For example, with no current account and
            // account id A, createdBy and lastModifiedBy both reference A.
            if (currentUserId == null) {
                currentUserId = AggregateReference.to(accountRole.account.getId());
            }

            // One instant is shared by createdOn, lastModifiedOn and the event timestamp, so all
            // three match exactly.
            var now = Instant.now();

            accountRole.createdOn = now;
            accountRole.lastModifiedOn = now;
            accountRole.createdBy = currentUserId;
            accountRole.lastModifiedBy = currentUserId;

            // The event carries the fully initialised instance, so every field must be set before
            // this call.
            accountRole.registerEvent(new AccountRoleCreatedEvent(UUID.randomUUID(), now, cause, accountRole));

            return accountRole;
        }
    }

}
