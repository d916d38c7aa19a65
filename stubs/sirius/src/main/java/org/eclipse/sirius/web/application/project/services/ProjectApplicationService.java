// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.application.project.services;

import java.util.Objects;
import java.util.Optional;

import org.eclipse.sirius.web.application.project.dto.ProjectDTO;
import org.eclipse.sirius.web.application.project.services.api.IProjectApplicationService;
import org.eclipse.sirius.web.application.project.services.api.IProjectMapper;
import org.eclipse.sirius.web.domain.boundedcontexts.project.services.api.IProjectSearchService;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Gives projects to the controllers.
 */
@Service
public class ProjectApplicationService implements IProjectApplicationService {

    private final IProjectSearchService projectSearchService;

    private final IProjectMapper projectMapper;

    public ProjectApplicationService(IProjectSearchService projectSearchService, IProjectMapper projectMapper) {
        this.projectSearchService = Objects.requireNonNull(projectSearchService);
        this.projectMapper = Objects.requireNonNull(projectMapper);
    }

    /**
     * findById is the only method of this stub, while Sirius Web's service of this name also
     * creates, renames and deletes projects.
     */
    @Override
    @Transactional(readOnly = true)
    public Optional<ProjectDTO> findById(String projectId) {
        return this.projectSearchService.findById(projectId).map(this.projectMapper::toDTO);
    }
}
