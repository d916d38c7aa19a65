/*
 * Records which organization owns a project, as an aggregate holding only the project id and the
 * organization id plus audit fields. The builder creates instances, requires both references,
 * stamps creation and modification with the current account and one instant, and registers a
 * creation event. No method changes the owner or the project after creation. dispose registers a
 * deletion event. The id is generated in code, so the transient isNew flag tells Spring Data
 * whether a save should insert or update.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.AccountIdProvider;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.events.OrganizationProjectOwnershipCreatedEvent;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.events.OrganizationProjectOwnershipDeletedEvent;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.boundedcontexts.AbstractValidatingAggregateRoot;
import org.eclipse.sirius.web.domain.boundedcontexts.project.Project;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.data.domain.Persistable;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.data.relational.core.mapping.Column;
import org.springframework.data.relational.core.mapping.Table;

/**
 * Represents a collaborative organization's ownership over a project.
 *
 */
@Table("organization_project_ownership")
public class OrganizationProjectOwnership extends AbstractValidatingAggregateRoot<OrganizationProjectOwnership> implements Persistable<UUID> {

    /**
     * Not persisted. It is set to true only by the builder and stays false on loaded instances, so
     * only a freshly built ownership is inserted.
     */
    @Transient
    private boolean isNew;

    @Id
    private UUID id;

    /**
     * The project reference uses a String id, while every other reference here uses a UUID.
     */
    @Column("project_id")
    private AggregateReference<Project, String> project;

    /**
     * The owner is an organization, not an account; audit actors are accounts.
     */
    @Column("owner_id")
    private AggregateReference<Organization, UUID> owner;

    private Instant createdOn;

    private AggregateReference<Account, UUID> createdBy;

    private Instant lastModifiedOn;

    private AggregateReference<Account, UUID> lastModifiedBy;

    @Override
    public UUID getId() {
        return this.id;
    }

    @Override
    public boolean isNew() {
        return this.isNew;
    }

    public AggregateReference<Project, String> getProject() {
        return this.project;
    }

    public AggregateReference<Organization, UUID> getOwner() {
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
     * Used to create an {@link OrganizationProjectOwnership}.
     *
     * @return The created builder.
     */
    public static Builder newOrganizationProjectOwnership() {
        return new Builder();
    }

    public static final class Builder {

        private AggregateReference<Project, String> project;

        private AggregateReference<Organization, UUID> owner;

        private Builder() {
            // Prevent instantiation
        }

        public Builder project(AggregateReference<Project, String> project) {
            this.project = Objects.requireNonNull(project);
            return this;
        }

        public Builder owner(AggregateReference<Organization, UUID> organization) {
            this.owner = Objects.requireNonNull(organization);
            return this;
        }

        /**
         * Throws NullPointerException if project or owner was never set. The ownership's id and
         * the event's id are separate random UUIDs.
         */
        public OrganizationProjectOwnership build(ICause cause) {
            var organizationProjectOwnership = new OrganizationProjectOwnership();
            organizationProjectOwnership.id = UUID.randomUUID();
            organizationProjectOwnership.isNew = true;
            organizationProjectOwnership.project = Objects.requireNonNull(this.project);
            organizationProjectOwnership.owner = Objects.requireNonNull(this.owner);

            Instant now = Instant.now();
            // The current account is read once and used as both creator and last modifier, and one
            // instant serves both timestamps and the event.
            AggregateReference<Account, UUID> account = AccountIdProvider.getCurrentAccount();
            organizationProjectOwnership.createdOn = now;
            organizationProjectOwnership.createdBy = account;
            organizationProjectOwnership.lastModifiedOn = now;
            organizationProjectOwnership.lastModifiedBy = account;

            organizationProjectOwnership.registerEvent(new OrganizationProjectOwnershipCreatedEvent(UUID.randomUUID(), now, cause, organizationProjectOwnership));

            return organizationProjectOwnership;
        }
    }

    /**
     * Only records the deletion event on this aggregate; removing the stored ownership is left to
     * whoever deletes it.
     */
    public void dispose(ICause cause) {
        this.registerEvent(new OrganizationProjectOwnershipDeletedEvent(UUID.randomUUID(), Instant.now(), cause, this));
    }
}
