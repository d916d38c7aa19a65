// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.domain.boundedcontexts.project.services;

import java.util.List;
import java.util.Objects;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.boundedcontexts.project.Project;
import org.eclipse.sirius.web.domain.boundedcontexts.project.repositories.IProjectRepository;
import org.eclipse.sirius.web.domain.boundedcontexts.project.services.api.IProjectCreationService;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Creates projects; saving one publishes its ProjectCreatedEvent.
 */
@Service
public class ProjectCreationService implements IProjectCreationService {

    private final IProjectRepository projectRepository;

    public ProjectCreationService(IProjectRepository projectRepository) {
        this.projectRepository = Objects.requireNonNull(projectRepository);
    }

    @Override
    @Transactional
    public IResult<Project> createProject(ICause cause, String name, List<String> natures) {
        Project project = Project.newProject(cause, name, natures);
        return new Success<>(this.projectRepository.save(project));
    }
}
