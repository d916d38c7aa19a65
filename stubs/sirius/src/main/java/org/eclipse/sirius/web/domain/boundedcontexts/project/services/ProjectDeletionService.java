// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.domain.boundedcontexts.project.services;

import java.util.Objects;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.boundedcontexts.project.repositories.IProjectRepository;
import org.eclipse.sirius.web.domain.boundedcontexts.project.services.api.IProjectDeletionService;
import org.eclipse.sirius.web.domain.boundedcontexts.projectsemanticdata.repositories.IProjectSemanticDataRepository;
import org.eclipse.sirius.web.domain.boundedcontexts.semanticdata.repositories.ISemanticDataRepository;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.eclipse.sirius.web.domain.services.api.IMessageService;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Deletes a project with its semantic data (whose representation data go with them); each deletion publishes its
 * event.
 */
@Service
public class ProjectDeletionService implements IProjectDeletionService {

    private final IProjectRepository projectRepository;

    private final IProjectSemanticDataRepository projectSemanticDataRepository;

    private final ISemanticDataRepository semanticDataRepository;

    private final IMessageService messageService;

    public ProjectDeletionService(IProjectRepository projectRepository, IProjectSemanticDataRepository projectSemanticDataRepository, ISemanticDataRepository semanticDataRepository,
            IMessageService messageService) {
        this.projectRepository = Objects.requireNonNull(projectRepository);
        this.projectSemanticDataRepository = Objects.requireNonNull(projectSemanticDataRepository);
        this.semanticDataRepository = Objects.requireNonNull(semanticDataRepository);
        this.messageService = Objects.requireNonNull(messageService);
    }

    @Override
    @Transactional
    public IResult<Void> deleteProject(ICause cause, String projectId) {
        IResult<Void> result = new Failure<>(this.messageService.notFound());
        var optionalProject = this.projectRepository.findById(projectId);
        if (optionalProject.isPresent()) {
            var project = optionalProject.get();
            var projectSemanticData = this.projectSemanticDataRepository.findByProjectId(projectId);
            projectSemanticData.ifPresent(link -> {
                this.projectSemanticDataRepository.delete(link);
                this.semanticDataRepository.findById(link.getSemanticData().getId()).ifPresent(semanticData -> {
                    semanticData.dispose(cause);
                    this.semanticDataRepository.delete(semanticData);
                });
            });
            project.dispose(cause);
            this.projectRepository.delete(project);
            result = new Success<>(null);
        }
        return result;
    }
}
