// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.domain.boundedcontexts.projectsemanticdata;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.web.domain.boundedcontexts.project.Project;
import org.eclipse.sirius.web.domain.boundedcontexts.semanticdata.SemanticData;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.data.domain.Persistable;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.data.relational.core.mapping.Column;
import org.springframework.data.relational.core.mapping.Table;

/**
 * Links a project to its semantic data; the id of that semantic data is the id of the project's editing context.
 */
@Table("project_semantic_data")
public class ProjectSemanticData implements Persistable<UUID> {

    @Transient
    private boolean isNew;

    @Id
    private UUID id;

    @Column("project_id")
    private AggregateReference<Project, String> project;

    @Column("semantic_data_id")
    private AggregateReference<SemanticData, UUID> semanticData;

    private String name;

    private Instant createdOn;

    private Instant lastModifiedOn;

    public static ProjectSemanticData newProjectSemanticData(AggregateReference<Project, String> project, AggregateReference<SemanticData, UUID> semanticData, String name) {
        ProjectSemanticData projectSemanticData = new ProjectSemanticData();
        projectSemanticData.isNew = true;
        projectSemanticData.id = UUID.randomUUID();
        projectSemanticData.project = Objects.requireNonNull(project);
        projectSemanticData.semanticData = Objects.requireNonNull(semanticData);
        projectSemanticData.name = Objects.requireNonNull(name);
        projectSemanticData.createdOn = Instant.now();
        projectSemanticData.lastModifiedOn = projectSemanticData.createdOn;
        return projectSemanticData;
    }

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

    public AggregateReference<SemanticData, UUID> getSemanticData() {
        return this.semanticData;
    }
}
