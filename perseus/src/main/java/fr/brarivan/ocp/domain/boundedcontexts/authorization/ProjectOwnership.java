/*
 * Records which account owns a project, as an aggregate stored in the project_ownership table. The
 * builder creates it with a random id, creation and modification stamps and a creation event.
 * updateOwner later swaps the owning account and registers an update event only when the account
 * actually differs, and dispose registers a deletion event without changing any field. Each event
 * gets a fresh random id, the triggering cause and this instance.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.AccountIdProvider;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.events.ProjectOwnershipCreatedEvent;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.events.ProjectOwnershipDeletedEvent;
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

/**
 * Aggregate root corresponding to the ownership of a project by an account.
 *
 */
@Table("project_ownership")
public class ProjectOwnership extends AbstractValidatingAggregateRoot<ProjectOwnership> implements Persistable<UUID> {

    /**
     * Not a column; Spring Data reads it through isNew to choose insert over update. It is set
     * true only by build, since the id already exists before the first save.
     */
    @Transient
    private boolean isNew;

    @Id
    private UUID id;

    /**
     * Project ids are Strings, unlike the UUID ids of the account references, so this reference is
     * typed with String.
     */
    @Column("project_id")
    private AggregateReference<Project, String> project;

    /**
     * Stores only the owning account's id; updateOwner replaces this reference.
     */
    @Column("owner_id")
    private AggregateReference<Account, UUID> owner;

    private Instant createdOn;
    private Instant lastModifiedOn;
    private AggregateReference<Account, UUID> lastModifiedBy;

    @Override
    public UUID getId() {
        return this.id;
    }

    public boolean isNew() {
        return this.isNew;
    }

    public AggregateReference<Project, String> getProject() {
        return project;
    }

    public AggregateReference<Account, UUID> getOwner() {
        return owner;
    }

    /**
     * Compares the new id with the current owner's id. For example, with owner A,
     * updateOwner(cause, B) replaces A with B, restamps lastModifiedOn and lastModifiedBy and
     * registers one update event; a second call with B changes nothing and registers no event. A
     * null accountId throws NullPointerException from equals.
     */
    public void updateOwner(ICause cause, UUID accountId) {
        if (!accountId.equals(this.owner.getId())) {
            this.owner = AggregateReference.to(accountId);
            this.lastModifiedOn = Instant.now();
            this.lastModifiedBy = AccountIdProvider.getCurrentAccount();

            // The event timestamp reuses lastModifiedOn so the two match exactly.
            this.registerEvent(new ProjectOwnershipUpdatedEvent(UUID.randomUUID(), this.lastModifiedOn, cause, this));
        }
    }

    public Instant getCreatedOn() {
        return createdOn;
    }

    public Instant getLastModifiedOn() {
        return lastModifiedOn;
    }

    public AggregateReference<Account, UUID> getLastModifiedBy() {
        return lastModifiedBy;
    }

    public static Builder newProjectOwnership() {
        return new Builder();
    }

    public static final class Builder {
        private AggregateReference<Project, String> project;
        private AggregateReference<Account, UUID> owner;

        /**
         * Callers obtain a builder only through newProjectOwnership.
         */
        private Builder() {
            // Prevent instantiation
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
         * Project and owner must both have been set; otherwise requireNonNull throws before the
         * instance gets a creation event.
         */
        public ProjectOwnership build(ICause cause) {
            ProjectOwnership projectOwnership = new ProjectOwnership();
            projectOwnership.id = UUID.randomUUID();
            projectOwnership.isNew = true;
            projectOwnership.project = Objects.requireNonNull(this.project);
            projectOwnership.owner = Objects.requireNonNull(this.owner);

            // One instant shared by createdOn, lastModifiedOn and the creation event.
            var now = Instant.now();
            projectOwnership.createdOn = now;
            projectOwnership.lastModifiedOn = now;
            projectOwnership.lastModifiedBy = AccountIdProvider.getCurrentAccount();

            projectOwnership.registerEvent(new ProjectOwnershipCreatedEvent(UUID.randomUUID(), now, cause, projectOwnership));

            return projectOwnership;
        }
    }

    /**
     * Only registers the deletion event carrying this instance; no field changes here.
     */
    public void dispose(ICause cause) {
        this.registerEvent(new ProjectOwnershipDeletedEvent(UUID.randomUUID(), Instant.now(), cause, this));
    }
}
