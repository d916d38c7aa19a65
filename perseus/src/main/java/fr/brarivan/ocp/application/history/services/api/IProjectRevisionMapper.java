/*
 * Converts a single domain ProjectRevision into its ProjectRevisionDTO form, one revision per
 * call.
 */
package fr.brarivan.ocp.application.history.services.api;

import fr.brarivan.ocp.application.history.dto.ProjectRevisionDTO;
import fr.brarivan.ocp.domain.boundedcontexts.history.ProjectRevision;

/**
 * Mapper for {@link ProjectRevision}.
 */
public interface IProjectRevisionMapper {
    ProjectRevisionDTO toDTO(ProjectRevision projectRevision);
}
