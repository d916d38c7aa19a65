/*
 * Converts a project revision domain object into its transfer object, reducing the owning project
 * to its id and both timestamps to strings.
 */
package fr.brarivan.ocp.application.history.services;

import fr.brarivan.ocp.application.history.dto.ProjectRevisionDTO;
import fr.brarivan.ocp.application.history.services.api.IProjectRevisionMapper;
import fr.brarivan.ocp.domain.boundedcontexts.history.ProjectRevision;

import org.springframework.stereotype.Component;

/**
 * Used to map {@link ProjectRevision} to {@link ProjectRevisionDTO} objects.
 *
 */
@Component
public class ProjectRevisionMapper implements IProjectRevisionMapper {

    @Override
    public ProjectRevisionDTO toDTO(ProjectRevision projectRevision) {
        // Both instants are turned into text with toString, so a null creation or modification
        // instant raises a NullPointerException here.
        return new ProjectRevisionDTO(projectRevision.getId(), projectRevision.getProject().getId(), projectRevision.getName(), projectRevision.isSaved(),
                projectRevision.getCreatedOn().toString(), projectRevision.getLastModifiedOn().toString());
    }
}
