// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.application.project.services.api;

import java.util.Optional;

import org.eclipse.sirius.web.application.project.dto.ProjectDTO;

/**
 * Gives projects to the controllers.
 */
public interface IProjectApplicationService {

    Optional<ProjectDTO> findById(String projectId);
}
