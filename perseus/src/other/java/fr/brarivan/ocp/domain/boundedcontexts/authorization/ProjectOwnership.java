/*
 * Records which account owns a project, keyed by the project's String id and the owner's UUID. It
 * is a Persistable aggregate root whose transient isNew flag is true only after build(cause).
 * Creation and every actual owner change both stamp lastModifiedOn with the current instant and
 * lastModifiedBy with AccountIdProvider's current account. Each of them also registers an event
 * carrying that same instant. updateOwner leaves the aggregate untouched when the owner would stay
 * the same.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.AccountIdProvider;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.events.ProjectOwnershipCreatedEvent;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.events.ProjectOwnershipUpdatedEvent;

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

@Table("project_ownership")
public class ProjectOwnership extends AbstractValidatingAggregateRoot<ProjectOwnership> implements Persistable<UUID> {

    @Transient
    private boolean isNew;

    @Id
    private UUID id;

    /**
     * Stored in project_id as the project's String key.
     */
    @Column("project_id")
    private AggregateReference<Project, String> project;

    /**
     * Stored in owner_id. updateOwner replaces it with a new reference instead of changing the old
     * one.
     */
    @Column("owner_id")
    private AggregateReference<Account, UUID> owner;

    private Instant createdOn;

    private Instant lastModifiedOn;

    /**
     * There is no separate createdBy field. At creation this records the creating account, and
     * after each owner change it records the account that made the change.
     */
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

    public AggregateReference<Account, UUID> getOwner() {
        return this.owner;
    }

    /**
     * Compares by UUID. With owner A, updateOwner(cause, A) changes nothing and registers no
     * event. updateOwner(cause, B) points owner at B, updates both last-modified fields and
     * registers one ProjectOwnershipUpdatedEvent.
     */
    public void updateOwner(ICause cause, UUID accountId) {
        // accountId is dereferenced first, so a null argument throws NullPointerException before
        // any field changes.
        if (!accountId.equals(this.owner.getId())) {
            this.owner = AggregateReference.to(accountId);
            this.lastModifiedOn = Instant.now();
            this.lastModifiedBy = AccountIdProvider.getCurrentAccount();
            this.registerEvent(new ProjectOwnershipUpdatedEvent(UUID.randomUUID(), this.lastModifiedOn, cause, this));
        }
    }

    public Instant getCreatedOn() {
        return this.createdOn;
    }

    public Instant getLastModifiedOn() {
        return this.lastModifiedOn;
    }

    public AggregateReference<Account, UUID> getLastModifiedBy() {
        return this.lastModifiedBy;
    }

    public static Builder newProjectOwnership() {
        return new Builder();
    }

    public static final class Builder {
        private AggregateReference<Project, String> project;

        private AggregateReference<Account, UUID> owner;

        private Builder() {
        }

        public Builder project(AggregateReference<Project, String> project) {
            this.project = Objects.requireNonNull(project);
            return this;
        }

        public Builder owner(AggregateReference<Account, UUID> account) {
            this.owner = Objects.requireNonNull(account);
            return this;
        }

        /**
         * Throws NullPointerException if project or owner was not provided. The creation instant
         * is read once and shared by createdOn, lastModifiedOn and the
         * ProjectOwnershipCreatedEvent.
         */
        public ProjectOwnership build(ICause cause) {
            var projectOwnership = new ProjectOwnership();
            projectOwnership.id = UUID.randomUUID();
            projectOwnership.isNew = true;
            projectOwnership.project = Objects.requireNonNull(this.project);
            projectOwnership.owner = Objects.requireNonNull(this.owner);
            var now = Instant.now();
            projectOwnership.createdOn = now;
            projectOwnership.lastModifiedOn = now;
            projectOwnership.lastModifiedBy = AccountIdProvider.getCurrentAccount();
            projectOwnership
                    .registerEvent(new ProjectOwnershipCreatedEvent(UUID.randomUUID(), now, cause, projectOwnership));
            return projectOwnership;
        }

    }

}
