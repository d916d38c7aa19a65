/*
 * Records that one organization owns one team, as an aggregate stored in the
 * organization_team_ownership table through Spring Data JDBC. The builder fills in an instance:
 * set team and owner, then call build, which assigns a random id, stamps creation and modification
 * with one instant and the current account, and registers a creation event carrying the cause. The
 * class has no method that changes an instance after build; the getters only read what build set.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.AccountIdProvider;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.events.OrganizationTeamOwnershipCreatedEvent;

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
 * Ownership of a team by an organization.
 *
 */
@Table("organization_team_ownership")
public class OrganizationTeamOwnership extends AbstractValidatingAggregateRoot<OrganizationTeamOwnership> implements Persistable<UUID> {
    /**
     * Not stored in a column; Spring Data reads it through isNew to choose insert over update.
     * Only build sets it to true, so an instance loaded from the table reads false.
     */
    @Transient
    private boolean isNew;

    /**
     * Assigned in build rather than by the database, so a null-id check cannot tell a new row from
     * an existing one; that is why the class implements Persistable.
     */
    @Id
    private UUID id;

    /**
     * Holds only the team's id, not a loaded Team, so getting the Team itself needs a separate
     * lookup.
     */
    @Column("team_id")
    private AggregateReference<Team, UUID> team;

    /**
     * The owning organization; the field is named owner but maps to the organization_id column.
     */
    @Column("organization_id")
    private AggregateReference<Organization, UUID> owner;

    /**
     * build sets createdOn and lastModifiedOn to the same instant and both account references from
     * AccountIdProvider; no method in this class changes these audit fields afterwards.
     */
    private Instant createdOn;

    private AggregateReference<Account, UUID> createdBy;

    private Instant lastModifiedOn;

    private AggregateReference<Account, UUID> lastModifiedBy;


    @Override
    public UUID getId() {
        return this.id;
    }

    public AggregateReference<Team, UUID> getTeam() {
        return team;
    }

    public AggregateReference<Organization, UUID> getOwner() {
        return owner;
    }

    public Instant getCreatedOn() {
        return createdOn;
    }

    public AggregateReference<Account, UUID> getCreatedBy() {
        return createdBy;
    }

    public Instant getLastModifiedOn() {
        return lastModifiedOn;
    }

    public AggregateReference<Account, UUID> getLastModifiedBy() {
        return lastModifiedBy;
    }

    public boolean isNew() {
        return this.isNew;
    }

    public static Builder newOrganizationTeamOwnership() {
        return new Builder();
    }

    public static final class Builder {
        private AggregateReference<Team, UUID> team;

        private AggregateReference<Organization, UUID> owner;

        /**
         * Rejects null at once, so a bad reference fails at the setter call rather than later in
         * build.
         */
        public Builder team(AggregateReference<Team, UUID> team) {
            this.team = Objects.requireNonNull(team);
            return this;
        }

        public Builder owner(AggregateReference<Organization, UUID> owner) {
            this.owner = Objects.requireNonNull(owner);
            return this;
        }

        /**
         * Team and owner must both have been set; a missing one makes requireNonNull throw
         * NullPointerException before any event is registered.
         */
        public OrganizationTeamOwnership build(ICause cause) {
            OrganizationTeamOwnership organizationTeamOwnership = new OrganizationTeamOwnership();
            // A fresh random id per call, so calling build twice on one builder yields two
            // distinct ownerships with the same team and owner.
            organizationTeamOwnership.id = UUID.randomUUID();
            organizationTeamOwnership.isNew = true;
            organizationTeamOwnership.team = Objects.requireNonNull(this.team);
            organizationTeamOwnership.owner = Objects.requireNonNull(this.owner);
            // The instant is read once and reused, so createdOn, lastModifiedOn and the event
            // timestamp are equal.
            var now = Instant.now();
            organizationTeamOwnership.createdOn = now;
            organizationTeamOwnership.createdBy = AccountIdProvider.getCurrentAccount();
            organizationTeamOwnership.lastModifiedOn = now;
            organizationTeamOwnership.lastModifiedBy = AccountIdProvider.getCurrentAccount();

            // The event gets its own random id, separate from the aggregate id, and carries this
            // instance and the cause.
            organizationTeamOwnership.registerEvent(new OrganizationTeamOwnershipCreatedEvent(UUID.randomUUID(), now, cause, organizationTeamOwnership));

            return organizationTeamOwnership;
        }
    }
}
