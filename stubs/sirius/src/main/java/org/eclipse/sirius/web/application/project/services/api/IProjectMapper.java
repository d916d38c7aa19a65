// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.application.project.services.api;

import org.eclipse.sirius.web.application.project.dto.ProjectDTO;
import org.eclipse.sirius.web.domain.boundedcontexts.project.Project;

/**
 * Turns projects into their DTO.
 */
public interface IProjectMapper {

    ProjectDTO toDTO(Project project);
}
