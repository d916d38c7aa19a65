// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.domain.boundedcontexts.project;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.boundedcontexts.AbstractValidatingAggregateRoot;
import org.eclipse.sirius.web.domain.boundedcontexts.project.events.ProjectCreatedEvent;
import org.eclipse.sirius.web.domain.boundedcontexts.project.events.ProjectDeletedEvent;
import org.eclipse.sirius.web.domain.boundedcontexts.project.events.ProjectNameUpdatedEvent;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.data.domain.Persistable;
import org.springframework.data.relational.core.mapping.MappedCollection;
import org.springframework.data.relational.core.mapping.Table;

/**
 * A project: a name and its natures.
 */
@Table("project")
public class Project extends AbstractValidatingAggregateRoot<Project> implements Persistable<String> {

    @Transient
    private boolean isNew;

    @Id
    private String id;

    private String name;

    @MappedCollection(idColumn = "project_id")
    private Set<Nature> natures = new LinkedHashSet<>();

    private Instant createdOn;

    private Instant lastModifiedOn;

    /**
     * Creates a new project with a random id and registers its {@link ProjectCreatedEvent}.
     */
    public static Project newProject(ICause cause, String name, List<String> natures) {
        Project project = new Project();
        project.isNew = true;
        project.id = UUID.randomUUID().toString();
        project.name = Objects.requireNonNull(name);
        natures.stream().map(Nature::new).forEach(project.natures::add);
        project.createdOn = Instant.now();
        project.lastModifiedOn = project.createdOn;
        project.registerEvent(new ProjectCreatedEvent(UUID.randomUUID(), project.createdOn, cause, project));
        return project;
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public boolean isNew() {
        return this.isNew;
    }

    public String getName() {
        return this.name;
    }

    public Set<Nature> getNatures() {
        return Collections.unmodifiableSet(this.natures);
    }

    public Instant getCreatedOn() {
        return this.createdOn;
    }

    public Instant getLastModifiedOn() {
        return this.lastModifiedOn;
    }

    /**
     * Renames the project; an unchanged name changes nothing and raises no event.
     */
    public void updateName(ICause cause, String newName) {
        if (!Objects.equals(this.name, newName)) {
            this.name = Objects.requireNonNull(newName);
            this.lastModifiedOn = Instant.now();
            this.registerEvent(new ProjectNameUpdatedEvent(UUID.randomUUID(), this.lastModifiedOn, cause, this));
        }
    }

    /**
     * Registers the {@link ProjectDeletedEvent}, published when the project is deleted through its repository.
     */
    public void dispose(ICause cause) {
        this.registerEvent(new ProjectDeletedEvent(UUID.randomUUID(), Instant.now(), cause, this));
    }
}
