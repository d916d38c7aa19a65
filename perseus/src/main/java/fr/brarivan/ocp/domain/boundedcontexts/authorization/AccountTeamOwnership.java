/*
 * Records which account owns a team, as an aggregate holding only the team id and the owner id
 * plus audit fields. The builder creates instances, requires both references, stamps creation and
 * modification with the current account and one instant, and registers a creation event.
 * updateOwner is the only mutation: it changes the owner, refreshes the modification stamp and
 * registers an update event, but only when the owner really changes. dispose registers a deletion
 * event. The id is generated in code, so the transient isNew flag decides between insert and
 * update when the aggregate is saved.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.AccountIdProvider;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.events.AccountTeamOwnershipCreatedEvent;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.events.AccountTeamOwnershipDeletedEvent;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.events.AccountTeamOwnershipUpdatedEvent;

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
 * Represents an account's ownership over a team.
 *
 */
@Table("account_team_ownership")
public class AccountTeamOwnership extends AbstractValidatingAggregateRoot<AccountTeamOwnership> implements Persistable<UUID> {

    /**
     * Not persisted. It is true only for builder-made instances and false after loading, which
     * lets Spring Data insert a record whose id was already assigned in code.
     */
    @Transient
    private boolean isNew;

    @Id
    private UUID id;

    @Column("team_id")
    private AggregateReference<Team, UUID> team;

    /**
     * The field is named owner, but it maps to the account_id column.
     */
    @Column("account_id")
    private AggregateReference<Account, UUID> owner;

    private Instant createdOn;

    private AggregateReference<Account, UUID> createdBy;

    private Instant lastModifiedOn;

    private AggregateReference<Account, UUID> lastModifiedBy;

    @Override
    public UUID getId() {
        return this.id;
    }

    public AggregateReference<Team, UUID> getTeam() {
        return this.team;
    }

    public AggregateReference<Account, UUID> getOwner() {
        return this.owner;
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
     * Passing the current owner's id is a no-op: no audit change and no event. Any other id
     * replaces the reference and updates lastModifiedOn and lastModifiedBy. It then registers one
     * update event stamped with that same instant. A null newOwnerId throws NullPointerException
     * at the comparison.
     */
    public void updateOwner(ICause cause, UUID newOwnerId) {
        if (!newOwnerId.equals(this.owner.getId())) {
            this.owner = AggregateReference.to(newOwnerId);

            this.lastModifiedOn = Instant.now();
            this.lastModifiedBy = AccountIdProvider.getCurrentAccount();

            this.registerEvent(new AccountTeamOwnershipUpdatedEvent(UUID.randomUUID(), this.lastModifiedOn, cause, this));
        }
    }

    @Override
    public boolean isNew() {
        return this.isNew;
    }

    /**
     * Only records the deletion event. Removing the stored ownership is left to whoever deletes
     * the aggregate.
     */
    public void dispose(ICause cause) {
        this.registerEvent(new AccountTeamOwnershipDeletedEvent(UUID.randomUUID(), Instant.now(), cause, this));
    }

    public static Builder newAccountTeamOwnership() {
        return new Builder();
    }

    public static final class Builder {

        private AggregateReference<Team, UUID> team;

        private AggregateReference<Account, UUID> owner;

        private Builder() {
            // Prevent instantiation
        }

        public Builder team(AggregateReference<Team, UUID> team) {
            this.team = Objects.requireNonNull(team);
            return this;
        }

        public Builder owner(AggregateReference<Account, UUID> owner) {
            this.owner = Objects.requireNonNull(owner);
            return this;
        }

        /**
         * Throws NullPointerException if team or owner was never set. The id is assigned before
         * any audit field, and createdOn and lastModifiedOn share one instant.
         */
        public AccountTeamOwnership build(ICause cause) {
            var accountTeamOwnership = new AccountTeamOwnership();
            accountTeamOwnership.id = UUID.randomUUID();
            accountTeamOwnership.isNew = true;
            accountTeamOwnership.team = Objects.requireNonNull(this.team);
            accountTeamOwnership.owner = Objects.requireNonNull(this.owner);

            var now = Instant.now();

            accountTeamOwnership.createdOn = now;
            accountTeamOwnership.createdBy = AccountIdProvider.getCurrentAccount();
            accountTeamOwnership.lastModifiedOn = now;
            accountTeamOwnership.lastModifiedBy = AccountIdProvider.getCurrentAccount();

            // The creation event reuses the same instant as the audit fields and references the
            // finished instance.
            accountTeamOwnership.registerEvent(new AccountTeamOwnershipCreatedEvent(UUID.randomUUID(), now, cause, accountTeamOwnership));

            return accountTeamOwnership;
        }
    }

}
