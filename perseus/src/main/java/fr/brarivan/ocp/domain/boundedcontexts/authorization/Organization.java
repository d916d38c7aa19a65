/*
 * An organization aggregate that owns its list of membership records and keeps creation and
 * last-modified audit fields. The builder creates a new organization whose only member is the
 * current account, with the admin role. addMembers, removeMember and updateOrganizationRole change
 * the list only when the call has an effect. When they do, they stamp lastModifiedOn and
 * lastModifiedBy with one instant and register exactly one event. Calls with no effect leave the
 * list, the audit fields and the events untouched. dispose only registers a deletion event.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.AccountIdProvider;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.events.OrganizationCreatedEvent;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.events.OrganizationDeletedEvent;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.events.OrganizationMemberRemovedEvent;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.events.OrganizationMembersAddedEvent;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.events.OrganizationRoleUpdatedEvent;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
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
 * Represents a collaborative organization involved with a set of accounts and projects.
 *
 */
@Table("organization")
public class Organization extends AbstractValidatingAggregateRoot<Organization> implements Persistable<UUID> {

    /**
     * Not persisted. It is true only for instances from the builder, so the first save inserts a
     * row with the code-generated id.
     */
    @Transient
    private boolean isNew;

    @Id
    private UUID id;

    private String name;

    /**
     * Membership rows live in their own table. organization_id links each row to this
     * organization, and the list position is stored in the index column, so the order of the list
     * survives a round trip. Spring Data JDBC writes the child rows from this list when the
     * organization is saved.
     */
    @MappedCollection(idColumn = "organization_id", keyColumn = "index")
    private List<OrganizationMembership> memberships = new ArrayList<>();

    private Instant createdOn;

    private AggregateReference<Account, UUID> createdBy;

    private Instant lastModifiedOn;

    private AggregateReference<Account, UUID> lastModifiedBy;

    @Override
    public UUID getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Returns the internal list itself, not a copy. Changes made through it skip the audit update
     * and the events that the mutators apply.
     */
    public List<OrganizationMembership> getMemberships() {
        return this.memberships;
    }

    /**
     * Accounts that are already members are skipped. For example, with members [A] and input [A,
     * B], only B is added, with the member role, and one event is registered. If every id is
     * already a member, or the input is empty, nothing changes.
     */
    public void addMembers(ICause cause, List<UUID> accountIds) {
        List<UUID> existingAccountIds = this.memberships.stream()
                .map(OrganizationMembership::member)
                .map(AggregateReference::getId)
                .toList();

        List<UUID> newAccountIds = accountIds.stream()
                .filter(accountId -> !existingAccountIds.contains(accountId))
                .toList();

        if (!newAccountIds.isEmpty()) {
            Instant now = Instant.now();
            // Every new membership gets the current account as creator and last modifier. The
            // OrganizationMembership constructor throws NullPointerException if that value is
            // null.
            AggregateReference<Account, UUID> currentAccount = AccountIdProvider.getCurrentAccount();

            List<OrganizationMembership> newMemberships = newAccountIds.stream()
                    .map(accountId -> new OrganizationMembership(UUID.randomUUID(), AggregateReference.to(accountId), OrganizationMembership.MEMBER_MEMBERSHIP_ROLE, now, currentAccount,
                            now, currentAccount))
                    .toList();
            this.memberships.addAll(newMemberships);
            this.lastModifiedOn = now;
            this.lastModifiedBy = currentAccount;

            this.registerEvent(new OrganizationMembersAddedEvent(UUID.randomUUID(), now, cause, this));
        }
    }

    /**
     * Does nothing when the account is not a member. Otherwise removeIf drops every membership
     * entry whose member id matches, then stamps the organization and registers one removal event.
     */
    public void removeMember(ICause cause, UUID accountId) {
        boolean isMember = this.memberships.stream().map(OrganizationMembership::member)
                .map(AggregateReference::getId)
                .anyMatch(accountId::equals);

        if (isMember) {
            Instant now = Instant.now();
            AggregateReference<Account, UUID> currentAccount = AccountIdProvider.getCurrentAccount();
            this.memberships.removeIf(organizationMembership -> organizationMembership.member().getId().equals(accountId));

            this.lastModifiedOn = now;
            this.lastModifiedBy = currentAccount;

            this.registerEvent(new OrganizationMemberRemovedEvent(UUID.randomUUID(), now, cause, this));
        }
    }

    /**
     * Silently does nothing when newRole is neither admin nor member, or when the account has no
     * membership. Only the first membership found for the account is considered.
     */
    public void updateOrganizationRole(ICause cause, UUID accountId, String newRole) {

        List<String> supportedRoles = List.of(OrganizationMembership.ADMIN_MEMBERSHIP_ROLE, OrganizationMembership.MEMBER_MEMBERSHIP_ROLE);

        Optional<OrganizationMembership> optionalOrganizationMembership = this.memberships.stream()
                .filter(organizationMembership -> organizationMembership.member().getId().equals(accountId))
                .findFirst();

        if (supportedRoles.contains(newRole) && optionalOrganizationMembership.isPresent()) {

            OrganizationMembership organizationMembership = optionalOrganizationMembership.get();

            // Setting the role it already has is a no-op, with no audit change and no event.
            if (!organizationMembership.role().equals(newRole)) {
                // indexOf compares records by all their components. It therefore returns the
                // position of the membership found above, so the replacement keeps its place in
                // the list and its stored index.
                int index = this.memberships.indexOf(organizationMembership);

                Instant now = Instant.now();
                AggregateReference<Account, UUID> currentAccount = AccountIdProvider.getCurrentAccount();

                // Records cannot be modified, so a replacement is built. It keeps the id, member
                // and creation audit; only the role and the modification stamp change. For
                // example, a member promoted to admin keeps its original createdOn but gets the
                // new lastModifiedOn.
                var updatedOrganizationMembership = new OrganizationMembership(
                        organizationMembership.id(),
                        organizationMembership.member(),
                        newRole,
                        organizationMembership.createdOn(),
                        organizationMembership.createdBy(),
                        now,
                        currentAccount
                );

                this.memberships.set(index, updatedOrganizationMembership);

                this.lastModifiedOn = now;
                this.lastModifiedBy = currentAccount;

                this.registerEvent(new OrganizationRoleUpdatedEvent(UUID.randomUUID(), now, cause, this));
            }
        }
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

    @Override
    public boolean isNew() {
        return this.isNew;
    }

    public static Builder newOrganization() {
        return new Builder();
    }

    public void dispose(ICause cause) {
        this.registerEvent(new OrganizationDeletedEvent(UUID.randomUUID(), Instant.now(), cause, this));
    }

    public static final class Builder {

        private String name;

        private Builder() {
            // Prevent instantiation
        }

        public Builder name(String name) {
            this.name = Objects.requireNonNull(name);
            return this;
        }

        /**
         * Throws NullPointerException if name was never set.
         */
        public Organization build(ICause cause) {
            var organization = new Organization();
            organization.isNew = true;
            organization.id = UUID.randomUUID();
            organization.name = Objects.requireNonNull(name);

            Instant now = Instant.now();
            AggregateReference<Account, UUID> currentAccount = AccountIdProvider.getCurrentAccount();
            // The creator becomes the first member, with the admin role. If no current account is
            // available, the membership constructor throws NullPointerException, so building needs
            // a current account.
            OrganizationMembership organizationAdmin = new OrganizationMembership(UUID.randomUUID(), currentAccount, OrganizationMembership.ADMIN_MEMBERSHIP_ROLE, now, currentAccount,
                    now, currentAccount);
            // The list is wrapped in an ArrayList because List.of returns an immutable list, and
            // the member methods later add, remove and replace entries.
            organization.memberships = Objects.requireNonNull(new ArrayList<>(List.of(organizationAdmin)));

            organization.createdBy = currentAccount;
            organization.createdOn = now;
            organization.lastModifiedBy = currentAccount;
            organization.lastModifiedOn = now;

            organization.registerEvent(new OrganizationCreatedEvent(UUID.randomUUID(), now, cause, organization));

            return organization;
        }
    }

}
