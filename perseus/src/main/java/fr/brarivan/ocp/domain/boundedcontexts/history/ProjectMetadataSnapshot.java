/*
 * Keeps a frozen copy of a project's name, creation time and natures as a Spring Data JDBC
 * aggregate. The builder reads a live Project once, copies those fields, keeps only a reference to
 * its id and registers a created event, while dispose registers a deleted event. The transient
 * isNew flag, set true only by the builder, tells Spring Data to insert the freshly generated id
 * instead of updating.
 */
package fr.brarivan.ocp.domain.boundedcontexts.history;

import fr.brarivan.ocp.domain.boundedcontexts.history.events.ProjectMetadataSnapshotCreatedEvent;
import fr.brarivan.ocp.domain.boundedcontexts.history.events.ProjectMetadataSnapshotDeletedEvent;

import java.time.Instant;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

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

@Table(value = "project_metadata_snapshot")
public class ProjectMetadataSnapshot extends AbstractValidatingAggregateRoot<ProjectMetadataSnapshot> implements Persistable<UUID> {

    /**
     * Not stored, so an instance loaded from the database keeps the default false and counts as
     * existing.
     */
    @Transient
    private boolean isNew;

    @Id
    private UUID id;

    private Instant createdOn;

    /**
     * Only the project id is held here; name, creation time and natures are copies taken at build
     * time.
     */
    @Column("project_id")
    private AggregateReference<Project, String> project;

    // Snapshot of project
    private String projectName;

    private Instant projectCreatedOn;

    /**
     * Rows are keyed by this snapshot's id; the builder swaps this initial set for one from
     * Collectors.toSet, whose order is not defined.
     */
    @MappedCollection(idColumn = "project_metadata_snapshot_id")
    private Set<ProjectNatureSnaphot> projectNatures = new LinkedHashSet<>();

    @Override
    public UUID getId() {
        return this.id;
    }

    @Override
    public boolean isNew() {
        return this.isNew;
    }

    public Instant getCreatedOn() {
        return this.createdOn;
    }

    public AggregateReference<Project, String> getProject() {
        return this.project;
    }

    public String getProjectName() {
        return this.projectName;
    }

    public Instant getProjectCreatedOn() {
        return this.projectCreatedOn;
    }

    /**
     * Returns an unmodifiable copy, so callers cannot alter the stored natures.
     */
    public Set<ProjectNatureSnaphot> getProjectNatures() {
        return Set.copyOf(this.projectNatures);
    }

    /**
     * Equality and hash use the id alone, so two snapshots of the same project differ unless their
     * ids match.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof ProjectMetadataSnapshot other && this.id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    /**
     * Only registers a deletion event carrying this snapshot; no field changes.
     */
    public void dispose(ICause cause) {
        this.registerEvent(new ProjectMetadataSnapshotDeletedEvent(UUID.randomUUID(), Instant.now(), cause, this));
    }

    public static Builder newProjectMetadataSnapshot() {
        return new Builder();
    }

    public static final class Builder {

        private Instant createdOn;

        private Project project;

        private Builder() {
        }

        public Builder createdOn(Instant createdOn) {
            this.createdOn = Objects.requireNonNull(createdOn);
            return this;
        }

        public Builder project(Project project) {
            this.project = Objects.requireNonNull(project);
            return this;
        }

        /**
         * Needs createdOn and project set first: a missing createdOn fails the null check, a
         * missing project fails on getId.
         */
        public ProjectMetadataSnapshot build(ICause cause) {
            var result = new ProjectMetadataSnapshot();
            result.isNew = true;
            result.id = UUID.randomUUID();
            result.createdOn = Objects.requireNonNull(this.createdOn);
            result.project = AggregateReference.to(Objects.requireNonNull(this.project.getId()));
            result.projectName = Objects.requireNonNull(this.project.getName());
            result.projectCreatedOn = Objects.requireNonNull(this.project.getCreatedOn());
            // Natures named A and B become two ProjectNatureSnaphot records named A and B.
            result.projectNatures = this.project.getNatures().stream().map(nature -> new ProjectNatureSnaphot(nature.name())).collect(Collectors.toSet());

            result.registerEvent(new ProjectMetadataSnapshotCreatedEvent(UUID.randomUUID(), result.createdOn, cause, result));

            return result;
        }
    }
}
