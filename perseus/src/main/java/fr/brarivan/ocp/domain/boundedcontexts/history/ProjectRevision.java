/*
 * Names a point in a project's history and the authors behind it, as a Spring Data JDBC aggregate
 * keyed by a UUID. The builder fixes the project reference, name, authors and timestamps, stores
 * the id of the root of the creating cause chain and registers a created event. Renaming or
 * changing authors registers update events and dispose a deletion event; the transient isNew flag,
 * true only after build, makes Spring Data insert rather than update.
 */
package fr.brarivan.ocp.domain.boundedcontexts.history;

import fr.brarivan.ocp.domain.boundedcontexts.history.events.ProjectRevisionCreatedEvent;
import fr.brarivan.ocp.domain.boundedcontexts.history.events.ProjectRevisionDeletedEvent;
import fr.brarivan.ocp.domain.boundedcontexts.history.events.ProjectRevisionUpdatedEvent;

import java.time.Instant;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.boundedcontexts.AbstractValidatingAggregateRoot;
import org.eclipse.sirius.web.domain.boundedcontexts.project.Project;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.data.domain.Persistable;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.data.relational.core.mapping.Column;
import org.springframework.data.relational.core.mapping.MappedCollection;
import org.springframework.data.relational.core.mapping.Table;

@Table(value = "project_revision")
public class ProjectRevision extends AbstractValidatingAggregateRoot<ProjectRevision> implements Persistable<UUID> {

    /**
     * Not persisted, so loaded revisions report false.
     */
    @Transient
    private boolean isNew;

    @Id
    private UUID id;

    @Column("project_id")
    private AggregateReference<Project, String> project;

    @MappedCollection(idColumn = "project_revision_id")
    private Set<ProjectRevisionAuthor> revisionAuthors = new LinkedHashSet<>();

    private Instant createdOn;

    private Instant lastModifiedOn;

    /**
     * False after build; only updateName sets it to true.
     */
    private boolean saved;

    private String name;

    /**
     * Id of the cause with no causedBy at the end of the creating cause's chain, fixed at build
     * time.
     */
    private UUID causedBy;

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

    public String getName() {
        return this.name;
    }

    /**
     * Renaming also marks the revision saved and stamps lastModifiedOn; Instant.now is read twice,
     * so the event time may differ slightly.
     */
    public void updateName(ICause cause, String newName) {
        this.name = newName;
        this.saved = true;
        this.lastModifiedOn = Instant.now();
        this.registerEvent(new ProjectRevisionUpdatedEvent(UUID.randomUUID(), Instant.now(), cause, this));
    }

    public boolean isSaved() {
        return this.saved;
    }

    public Instant getCreatedOn() {
        return this.createdOn;
    }

    public Instant getLastModifiedOn() {
        return this.lastModifiedOn;
    }

    public UUID getCausedBy() {
        return this.causedBy;
    }

    /**
     * Returns the stored set itself, not a copy; it is unmodifiable when it came from Set.copyOf
     * in the builder or updateRevisionAuthors.
     */
    public Set<ProjectRevisionAuthor> getRevisionAuthors() {
        return this.revisionAuthors;
    }

    public void updateRevisionAuthors(ICause cause, Set<ProjectRevisionAuthor> newAuthors) {
        // Sets compare by content, so {A, B} against {B, A} is unchanged and registers no event;
        // neither lastModifiedOn nor saved is touched.
        if (!this.revisionAuthors.equals(newAuthors)) {
            // A null newAuthors passes the equals test, then Set.copyOf throws
            // NullPointerException.
            this.revisionAuthors = Set.copyOf(newAuthors);
            this.registerEvent(new ProjectRevisionUpdatedEvent(UUID.randomUUID(), Instant.now(), cause, this));
        }
    }

    /**
     * Only registers a deletion event; no field changes.
     */
    public void dispose(ICause cause) {
        this.registerEvent(new ProjectRevisionDeletedEvent(UUID.randomUUID(), Instant.now(), cause, this));
    }

    /**
     * Lets the caller choose the id; the no-argument variant draws a random one.
     */
    public static Builder newProjectRevision(UUID id) {
        return new Builder(id);
    }

    public static Builder newProjectRevision() {
        return new Builder(UUID.randomUUID());
    }

    public static final class Builder {

        private UUID id;

        private String projectId;

        private String name;

        private Set<ProjectRevisionAuthor> revisionAuthors = new LinkedHashSet<>();

        private Instant createdOn;

        private Instant lastModifiedOn;

        private Builder(UUID id) {
            this.id = Objects.requireNonNull(id);
        }

        public Builder projectId(String projectId) {
            this.projectId = Objects.requireNonNull(projectId);
            return this;
        }

        public Builder createdOn(Instant createdOn) {
            this.createdOn = Objects.requireNonNull(createdOn);
            return this;
        }

        public Builder lastModifiedOn(Instant lastModifiedOn) {
            this.lastModifiedOn = Objects.requireNonNull(lastModifiedOn);
            return this;
        }

        public Builder name(String description) {
            this.name = Objects.requireNonNull(description);
            return this;
        }

        /**
         * Stores an unmodifiable copy, so later changes to the caller's set do not reach the
         * revision; null elements make Set.copyOf throw.
         */
        public Builder revisionAuthors(Set<ProjectRevisionAuthor> revisionAuthors) {
            this.revisionAuthors = Set.copyOf(Objects.requireNonNull(revisionAuthors));
            return this;
        }

        /**
         * projectId, name, createdOn and cause are required; with createdOn T and no
         * lastModifiedOn, both become T. saved stays false.
         */
        public ProjectRevision build(ICause cause) {
            var projectRevision = new ProjectRevision();
            projectRevision.isNew = true;
            projectRevision.id = this.id;
            projectRevision.project = AggregateReference.to(Objects.requireNonNull(this.projectId));
            projectRevision.name = Objects.requireNonNull(this.name);
            projectRevision.revisionAuthors = Objects.requireNonNull(this.revisionAuthors);
            projectRevision.createdOn = Objects.requireNonNull(this.createdOn);
            projectRevision.lastModifiedOn = Optional.ofNullable(this.lastModifiedOn).orElse(this.createdOn);
            projectRevision.causedBy = this.getRootCause(Objects.requireNonNull(cause)).id();
            projectRevision.registerEvent(new ProjectRevisionCreatedEvent(UUID.randomUUID(), projectRevision.createdOn, cause, projectRevision));
            return projectRevision;
        }

        /**
         * Follows causedBy links recursively until one is null: for C3 caused by C2 caused by C1
         * it returns C1; a cause with none returns itself.
         */
        private ICause getRootCause(ICause cause) {
            if (cause.causedBy() == null) {
                return cause;
            } else {
                return this.getRootCause(cause.causedBy());
            }
        }
    }
}
