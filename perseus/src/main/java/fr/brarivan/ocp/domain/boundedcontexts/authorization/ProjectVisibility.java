/*
 * Holds whether a project is private, as an aggregate stored in the project_visibility table with
 * audit stamps. The builder sets the project and the flag, stamps creation and modification with
 * one instant and the current account, and registers a creation event. updateVisibility changes
 * the flag and registers an update event only on a real change, and dispose registers a deletion
 * event without touching any field.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.AccountIdProvider;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.events.ProjectVisibilityCreatedEvent;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.events.ProjectVisibilityDeletedEvent;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.events.ProjectVisibilityUpdatedEvent;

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
 * Implements Persistable because ids are generated in build, so Spring Data cannot detect a new
 * row from a null id.
 */
@Table("project_visibility")
public class ProjectVisibility extends AbstractValidatingAggregateRoot<ProjectVisibility> implements Persistable<UUID> {

    /**
     * Transient marker returned by isNew; it is true only on instances made by build.
     */
    @Transient
    private boolean isNew;

    @Id
    private UUID id;

    @Column("project_id")
    private AggregateReference<Project, String> project;

    /**
     * Defaults to false both here and in the builder, so a visibility built without calling
     * isPrivate is not private.
     */
    private boolean isPrivate;

    private Instant createdOn;

    private AggregateReference<Account, UUID> createdBy;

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

    public boolean isPrivate() {
        return isPrivate;
    }

    /**
     * Only a different value counts as a change. With isPrivate false, updateVisibility(cause,
     * true) sets it, restamps lastModifiedOn and lastModifiedBy and registers one update event;
     * calling it again with true does nothing and registers no event.
     */
    public void updateVisibility(ICause cause, boolean isNowPrivate) {
        if (this.isPrivate != isNowPrivate) {
            this.isPrivate = isNowPrivate;
            this.lastModifiedOn = Instant.now();
            this.lastModifiedBy = AccountIdProvider.getCurrentAccount();

            // The event timestamp is taken from lastModifiedOn so the event and the stamp agree.
            this.registerEvent(new ProjectVisibilityUpdatedEvent(UUID.randomUUID(), this.lastModifiedOn, cause, this));
        }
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

    public static Builder newProjectVisibility() {
        return new Builder();
    }

    public static final class Builder {
        private AggregateReference<Project, String> project;
        private boolean isPrivate;

        /**
         * Callers obtain a builder only through newProjectVisibility.
         */
        private Builder() {
            // Prevent instantiation
        }

        public Builder project(AggregateReference<Project, String> project) {
            this.project = Objects.requireNonNull(project);
            return this;
        }

        /**
         * Optional; if it is never called, the flag stays false.
         */
        public Builder isPrivate(boolean isPrivate) {
            this.isPrivate = isPrivate;
            return this;
        }

        /**
         * Only project is checked; if it was never set, requireNonNull throws NullPointerException
         * here before any event is registered.
         */
        public ProjectVisibility build(ICause cause) {
            ProjectVisibility projectVisibility = new ProjectVisibility();
            projectVisibility.id = UUID.randomUUID();
            projectVisibility.isNew = true;
            projectVisibility.project = Objects.requireNonNull(this.project);
            projectVisibility.isPrivate = this.isPrivate;

            // One instant shared by createdOn, lastModifiedOn and the creation event.
            var now = Instant.now();
            projectVisibility.createdOn = now;
            projectVisibility.createdBy = AccountIdProvider.getCurrentAccount();
            projectVisibility.lastModifiedOn = now;
            projectVisibility.lastModifiedBy = AccountIdProvider.getCurrentAccount();

            projectVisibility.registerEvent(new ProjectVisibilityCreatedEvent(UUID.randomUUID(), now, cause, projectVisibility));

            return projectVisibility;
        }
    }

    /**
     * Only registers the deletion event carrying this instance; the flag and stamps are left as
     * they are.
     */
    public void dispose(ICause cause) {
        this.registerEvent(new ProjectVisibilityDeletedEvent(UUID.randomUUID(), Instant.now(), cause, this));
    }
}
