/*
 * Stores whether a project, referenced by its String id, is private, along with who created and
 * last changed that setting and when. It is a Persistable aggregate root, and isNew is true only
 * on instances from build(cause), which makes their first save an insert. build(cause) stamps all
 * four audit fields and registers a ProjectVisibilityCreatedEvent. updateVisibility changes the
 * flag only when the value differs. It then refreshes the last-modified fields and registers a
 * ProjectVisibilityUpdatedEvent.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.AccountIdProvider;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.events.ProjectVisibilityCreatedEvent;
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

@Table("project_visibility")
public class ProjectVisibility extends AbstractValidatingAggregateRoot<ProjectVisibility> implements Persistable<UUID> {

    @Transient
    private boolean isNew;

    @Id
    private UUID id;

    @Column("project_id")
    private AggregateReference<Project, String> project;

    /**
     * False unless the builder's isPrivate(true) was called, because a boolean field defaults to
     * false.
     */
    private boolean isPrivate;

    private Instant createdOn;

    /**
     * Written only in build(cause). Later updates touch lastModifiedBy instead.
     */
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

    public boolean isPrivate() {
        return this.isPrivate;
    }

    public void updateVisibility(ICause cause, boolean isNowPrivate) {
        // With isPrivate false, updateVisibility(cause, false) is a no-op that registers no event.
        // updateVisibility(cause, true) sets the flag, stamps lastModifiedOn and lastModifiedBy,
        // and registers one update event whose time equals the new lastModifiedOn.
        if (this.isPrivate != isNowPrivate) {
            this.isPrivate = isNowPrivate;
            this.lastModifiedOn = Instant.now();
            this.lastModifiedBy = AccountIdProvider.getCurrentAccount();
            this.registerEvent(
                    new ProjectVisibilityUpdatedEvent(UUID.randomUUID(), this.lastModifiedOn, cause, this));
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

    public static Builder newProjectVisibility() {
        return new Builder();
    }

    public static final class Builder {
        private AggregateReference<Project, String> project;

        private boolean isPrivate;

        private Builder() {
        }

        public Builder project(AggregateReference<Project, String> project) {
            this.project = Objects.requireNonNull(project);
            return this;
        }

        /**
         * Optional. If it is never called, build(cause) creates a public visibility, since the
         * field stays false.
         */
        public Builder isPrivate(boolean isPrivate) {
            this.isPrivate = isPrivate;
            return this;
        }

        /**
         * Only project is required, and a missing one throws NullPointerException. The single
         * `now` instant is shared by createdOn, lastModifiedOn and the created event.
         */
        public ProjectVisibility build(ICause cause) {
            var projectVisibility = new ProjectVisibility();
            projectVisibility.id = UUID.randomUUID();
            projectVisibility.isNew = true;
            projectVisibility.project = Objects.requireNonNull(this.project);
            projectVisibility.isPrivate = this.isPrivate;
            var now = Instant.now();
            projectVisibility.createdOn = now;
            // createdBy and lastModifiedBy come from two separate calls to
            // AccountIdProvider.getCurrentAccount(), not from one stored result.
            projectVisibility.createdBy = AccountIdProvider.getCurrentAccount();
            projectVisibility.lastModifiedOn = now;
            projectVisibility.lastModifiedBy = AccountIdProvider.getCurrentAccount();
            projectVisibility.registerEvent(
                    new ProjectVisibilityCreatedEvent(UUID.randomUUID(), now, cause, projectVisibility));
            return projectVisibility;
        }

    }

}
