/*
 * Models a named team whose members are accounts and which holds access rules giving it one
 * project role per project. The team is stored in the team table, with memberships and rules as
 * child rows keyed by team_id. updateName, addMember, removeMember and revokeAccess first check
 * that something would change and otherwise do nothing; when they act, they update state, restamp
 * lastModifiedOn and lastModifiedBy and register an event. grantAccess always does all three. Both
 * sets are exposed only as read-only views, so these methods are the way to change them. The
 * builder sets the name and initial memberships, while access rules start empty and are added
 * through grantAccess.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.AccountIdProvider;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.events.TeamCreatedEvent;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.events.TeamDeletedEvent;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.events.TeamMemberAddedEvent;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.events.TeamMemberRemovedEvent;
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
import org.springframework.data.relational.core.mapping.MappedCollection;
import org.springframework.data.relational.core.mapping.Table;

/**
 * Aggregate root corresponding to a team of members.
 *
 */
@Table("team")
public class Team extends AbstractValidatingAggregateRoot<Team> implements Persistable<UUID> {

    /**
     * Transient marker returned by isNew for Spring Data's insert-or-update choice; only build
     * sets it to true.
     */
    @Transient
    private boolean isNew;

    @Id
    private UUID id;

    private String name;

    /**
     * Child rows stored in their own table and linked by team_id; LinkedHashSet keeps insertion
     * order when iterating.
     */
    @MappedCollection(idColumn = "team_id")
    private Set<Membership> memberships = new LinkedHashSet<>();

    /**
     * Stored like memberships; grantAccess leaves exactly one rule for the project it is given.
     */
    @MappedCollection(idColumn = "team_id")
    private Set<ProjectAccessRule> projectAccessRules = new LinkedHashSet<>();

    private Instant createdOn;

    private AggregateReference<Account, UUID> createdBy;

    private Instant lastModifiedOn;

    private AggregateReference<Account, UUID> lastModifiedBy;


    @Override
    public UUID getId() {
        return this.id;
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

    public String getName() {
        return name;
    }

    /**
     * Objects.equals accepts null on either side; an equal name leaves state untouched and
     * registers no event.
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
     * A read-only view over the live set: callers see later changes but cannot add or remove
     * entries, so membership changes go through addMember and removeMember and always come with
     * stamps and an event.
     */
    public Set<Membership> getMemberships() {
        return Collections.unmodifiableSet(this.memberships);
    }

    /**
     * Scans each membership and compares the account id with the member reference's id; a null
     * accountId throws NullPointerException once any membership exists.
     */
    public boolean isMember(UUID accountId) {
        return this.memberships.stream().anyMatch(membership -> accountId.equals(membership.getMember().getId()));
    }

    /**
     * Duplicate adds are ignored: an account already present gets no new Membership and no event.
     */
    public void addMember(ICause cause, UUID accountId) {
        if (!isMember(accountId)) {
            Membership membership = Membership.newMembership()
                    .member(AggregateReference.to(accountId))
                    .build();
            this.memberships.add(membership);
            this.lastModifiedOn = Instant.now();
            this.lastModifiedBy = AccountIdProvider.getCurrentAccount();
            this.registerEvent(new TeamMemberAddedEvent(UUID.randomUUID(), this.lastModifiedOn, cause, this));
        }
    }

    /**
     * removeIf drops every membership matching the account and one event is registered; an absent
     * account changes nothing.
     */
    public void removeMember(ICause cause, UUID accountId) {
        if (isMember(accountId)) {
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
     * Replaces rather than adds. For example, granting role R1 and then R2 on project P leaves
     * only the rule P with R2. Unlike the other mutators, it always restamps and registers an
     * event, even when the same role is granted again.
     */
    public void grantAccess(ICause cause, String projectId, UUID projectRoleId) {
        ProjectAccessRule projectAccessRule = ProjectAccessRule.newProjectAccessRule()
                .project(AggregateReference.to(projectId))
                .projectRole(AggregateReference.to(projectRoleId))
                .build();

        // Removal must come before the add, because running removeIf after adding would delete the
        // new rule as well, since it has the same project id.
        this.projectAccessRules.removeIf(rule -> projectId.equals(rule.getProject().getId()));
        this.projectAccessRules.add(projectAccessRule);

        this.lastModifiedOn = Instant.now();
        this.lastModifiedBy = AccountIdProvider.getCurrentAccount();
        this.registerEvent(new TeamProjectAccessRuleUpdatedEvent(UUID.randomUUID(), this.lastModifiedOn, cause, this));
    }

    /**
     * The boolean from removeIf decides whether anything changed; revoking a project that has no
     * rule leaves the stamps unchanged and registers no event.
     */
    public void revokeAccess(ICause cause, String projectId) {
        var hasProjectAccessRule = this.projectAccessRules.removeIf(rule -> projectId.equals(rule.getProject().getId()));
        if (hasProjectAccessRule) {
            this.lastModifiedOn = Instant.now();
            this.lastModifiedBy = AccountIdProvider.getCurrentAccount();
            this.registerEvent(new TeamProjectAccessRuleUpdatedEvent(UUID.randomUUID(), this.lastModifiedOn, cause, this));
        }
    }

    public boolean isNew() {
        return this.isNew;
    }

    /**
     * Only registers the deletion event; it neither restamps nor clears the collections.
     */
    public void dispose(ICause cause) {
        this.registerEvent(new TeamDeletedEvent(UUID.randomUUID(), Instant.now(), cause, this));
    }

    public static Builder newTeam() {
        return new Builder();
    }

    public static final class Builder {

        private String name;

        private Set<Membership> memberships = new LinkedHashSet<>();

        public Builder name(String name) {
            this.name = Objects.requireNonNull(name);
            return this;
        }

        /**
         * Copies the given set, so later changes to the caller's set do not reach the team; a null
         * set throws NullPointerException from the LinkedHashSet constructor.
         */
        public Builder memberships(Set<Membership> memberships) {
            this.memberships = new LinkedHashSet<>(memberships);
            return this;
        }

        /**
         * Requires a name, and memberships default to an empty set when never set.
         * projectAccessRules stay empty because the builder offers no way to set them.
         */
        public Team build(ICause cause) {
            Team team = new Team();
            team.isNew = true;
            team.id = UUID.randomUUID();
            team.name = Objects.requireNonNull(this.name);
            team.memberships = Objects.requireNonNull(this.memberships);

            // One instant used for both stamps; the event reads createdOn and therefore carries
            // the same value.
            var now = Instant.now();
            team.createdOn = now;
            team.createdBy = AccountIdProvider.getCurrentAccount();
            team.lastModifiedOn = now;
            team.lastModifiedBy = AccountIdProvider.getCurrentAccount();

            team.registerEvent(new TeamCreatedEvent(UUID.randomUUID(), team.createdOn, cause, team));

            return team;
        }
    }
}
