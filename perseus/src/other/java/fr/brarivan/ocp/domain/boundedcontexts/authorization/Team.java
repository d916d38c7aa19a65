/*
 * Team is an aggregate root stored through Spring Data JDBC in the "team" table. It holds a name,
 * an owner reference, two child collections keyed by team_id (memberships and project access
 * rules) and audit fields. A team is made with newTeam().name(...).build(cause), which gives it a
 * random id and marks it new. Each change goes through a mutator that updates state, stamps
 * lastModifiedOn with the current time and lastModifiedBy with the current account, then registers
 * a team event that holds this same Team instance. Mutators that would change nothing return early
 * and register no event, except grantAccess.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.AccountIdProvider;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.events.TeamCreatedEvent;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.events.TeamDeletedEvent;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.events.TeamMemberAddedEvent;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.events.TeamMemberRemovedEvent;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.events.TeamOwnerUpdatedEvent;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.events.TeamProjectAccessRuleUpdatedEvent;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.events.TeamUpdatedEvent;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.boundedcontexts.AbstractValidatingAggregateRoot;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.data.domain.Persistable;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.data.relational.core.mapping.Column;
import org.springframework.data.relational.core.mapping.MappedCollection;
import org.springframework.data.relational.core.mapping.Table;

@Table("team")
public class Team extends AbstractValidatingAggregateRoot<Team> implements Persistable<UUID> {
    /**
     * Not stored; true only on teams built by Builder and false (the boolean default) on any other
     * instance. Because the id is assigned before saving, this flag, returned through
     * Persistable.isNew, is what lets Spring Data insert a fresh team rather than update it.
     */
    @Transient
    private boolean isNew;

    @Id
    private UUID id;

    private String name;

    /**
     * Holds only the owner's account id, read from the owner_id column; the Account is not loaded.
     */
    @Column("owner_id")
    private AggregateReference<Account, UUID> owner;

    /**
     * Child rows linked by a team_id column; the LinkedHashSet keeps insertion order.
     */
    @MappedCollection(idColumn = "team_id")
    private Set<Membership> memberships = new LinkedHashSet<>();

    @MappedCollection(idColumn = "team_id")
    private Set<ProjectAccessRule> projectAccessRules = new LinkedHashSet<>();

    // Audit
    private Instant createdOn;

    /**
     * The four audit fields are set together in build and again by each mutator that registers an
     * event.
     */
    private AggregateReference<Account, UUID> createdBy;

    private Instant lastModifiedOn;

    private AggregateReference<Account, UUID> lastModifiedBy;

    @Override
    public UUID getId() {
        return this.id;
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

    public String getName() {
        return this.name;
    }

    /**
     * Objects.equals makes this safe when the old or new name is null; renaming "A" to "A" changes
     * nothing and registers no event.
     */
    public void updateName(ICause cause, String newName) {
        if (!Objects.equals(this.name, newName)) {
            this.name = newName;

            this.lastModifiedOn = Instant.now();
            this.lastModifiedBy = AccountIdProvider.getCurrentAccount();

            this.registerEvent(new TeamUpdatedEvent(UUID.randomUUID(), this.lastModifiedOn, cause, this));
        }
    }

    /**
     * Read-only view, so members can only change through addMember, removeMember and updateOwner,
     * which keep the audit fields and events in step.
     */
    public Set<Membership> getMemberships() {
        return Collections.unmodifiableSet(this.memberships);
    }

    /**
     * Matches on the member's account id; accountId must be non-null because equals is called on
     * it.
     */
    public boolean isMember(UUID accountId) {
        return this.memberships.stream().anyMatch(membership -> accountId.equals(membership.getMember().getId()));
    }

    /**
     * Adding an account that is already a member does nothing and registers no event.
     */
    public void addMember(ICause cause, UUID accountId) {
        if (!this.isMember(accountId)) {
            Membership membership = Membership.newMembership().member(AggregateReference.to(accountId)).build();
            this.memberships.add(membership);

            this.lastModifiedOn = Instant.now();
            this.lastModifiedBy = AccountIdProvider.getCurrentAccount();

            this.registerEvent(new TeamMemberAddedEvent(UUID.randomUUID(), this.lastModifiedOn, cause, this));
        }
    }

    /**
     * Removes every membership with that account id; an account that is not a member leads to no
     * change and no event.
     */
    public void removeMember(ICause cause, UUID accountId) {
        if (this.isMember(accountId)) {
            this.memberships.removeIf(membership -> accountId.equals(membership.getMember().getId()));

            this.lastModifiedOn = Instant.now();
            this.lastModifiedBy = AccountIdProvider.getCurrentAccount();

            this.registerEvent(new TeamMemberRemovedEvent(UUID.randomUUID(), this.lastModifiedOn, cause, this));
        }
    }

    public Set<ProjectAccessRule> getProjectAccessRules() {
        return Collections.unmodifiableSet(this.projectAccessRules);
    }

    /**
     * Keeps at most one rule per project: with {P1 to R1}, grantAccess(P1, R2) leaves {P1 to R2}.
     * The old rule is removed before the new one is added; adding first would let removeIf delete
     * the new rule too. An event is registered even if the same role is granted again.
     */
    public void grantAccess(ICause cause, String projectId, UUID projectRoleId) {
        ProjectAccessRule projectAccessRule = ProjectAccessRule.newProjectAccessRule()
                .project(AggregateReference.to(projectId)).projectRole(AggregateReference.to(projectRoleId)).build();
        this.projectAccessRules.removeIf(rule -> projectId.equals(rule.getProject().getId()));
        this.projectAccessRules.add(projectAccessRule);

        this.lastModifiedOn = Instant.now();
        this.lastModifiedBy = AccountIdProvider.getCurrentAccount();

        this.registerEvent(new TeamProjectAccessRuleUpdatedEvent(UUID.randomUUID(), this.lastModifiedOn, cause, this));
    }

    public void revokeAccess(ICause cause, String projectId) {
        // removeIf reports whether any rule matched, so revoking a project with no rule registers
        // no event.
        boolean hasProjectAccessRule = this.projectAccessRules.removeIf(rule -> projectId.equals(rule.getProject().getId()));
        if (hasProjectAccessRule) {
            this.lastModifiedOn = Instant.now();
            this.lastModifiedBy = AccountIdProvider.getCurrentAccount();

            this.registerEvent(new TeamProjectAccessRuleUpdatedEvent(UUID.randomUUID(), this.lastModifiedOn, cause, this));
        }
    }

    /**
     * Giving the team to its current owner does nothing; both newOwnerId and the current owner
     * must be non-null.
     */
    public void updateOwner(ICause cause, UUID newOwnerId) {
        if (!newOwnerId.equals(this.owner.getId())) {
            // The new owner leaves the memberships first, so that account is not also a plain
            // member. If it was one, a TeamMemberRemovedEvent is registered before the
            // TeamOwnerUpdatedEvent.
            this.removeMember(cause, newOwnerId);
            this.owner = AggregateReference.to(newOwnerId);

            this.lastModifiedOn = Instant.now();
            this.lastModifiedBy = AccountIdProvider.getCurrentAccount();

            this.registerEvent(new TeamOwnerUpdatedEvent(UUID.randomUUID(), this.lastModifiedOn, cause, this));
        }
    }

    @Override
    public boolean isNew() {
        return this.isNew;
    }

    /**
     * Only registers TeamDeletedEvent; no field, including the audit fields, is changed here.
     */
    public void dispose(ICause cause) {
        this.registerEvent(new TeamDeletedEvent(UUID.randomUUID(), Instant.now(), cause, this));
    }

    public static Builder newTeam() {
        return new Builder();
    }

    /**
     * Collects the name and the starting memberships; the id, owner, audit fields and empty
     * project access rules are set by build.
     */
    public static final class Builder {
        private String name;

        private Set<Membership> memberships = new LinkedHashSet<>();

        public Builder name(String name) {
            this.name = Objects.requireNonNull(name);
            return this;
        }

        /**
         * Copies the given set, so later changes to the caller's set do not reach the builder; a
         * null set throws from the LinkedHashSet constructor.
         */
        public Builder memberships(Set<Membership> memberships) {
            this.memberships = new LinkedHashSet<>(memberships);
            return this;
        }

        /**
         * The owner, createdBy and lastModifiedBy each come from a separate call to
         * getCurrentAccount. createdOn and lastModifiedOn share one Instant, so they are equal on
         * a new team.
         */
        public Team build(ICause cause) {
            Team team = new Team();
            team.isNew = true;

            team.id = UUID.randomUUID();
            team.owner = AccountIdProvider.getCurrentAccount();
            // Throws NullPointerException if name(...) was never called.
            team.name = Objects.requireNonNull(this.name);
            team.memberships = Objects.requireNonNull(this.memberships);

            Instant now = Instant.now();
            team.createdOn = now;
            team.createdBy = AccountIdProvider.getCurrentAccount();
            team.lastModifiedOn = now;
            team.lastModifiedBy = AccountIdProvider.getCurrentAccount();

            // Registered last, so the event holds the fully set-up team, with its creation time.
            team.registerEvent(new TeamCreatedEvent(UUID.randomUUID(), team.createdOn, cause, team));

            return team;
        }
    }
}
