// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.application.project.services;

import org.eclipse.sirius.web.application.project.dto.NatureDTO;
import org.eclipse.sirius.web.application.project.dto.ProjectDTO;
import org.eclipse.sirius.web.application.project.services.api.IProjectMapper;
import org.eclipse.sirius.web.domain.boundedcontexts.project.Project;
import org.springframework.stereotype.Service;

/**
 * Turns projects into their DTO.
 */
@Service
public class ProjectMapper implements IProjectMapper {

    @Override
    public ProjectDTO toDTO(Project project) {
        var natures = project.getNatures().stream().map(nature -> new NatureDTO(nature.name())).toList();
        return new ProjectDTO(project.getId(), project.getName(), natures);
    }
}
