/*
 * Removes project revisions, either one by id or every revision of a project. Each revision is
 * loaded, given the cause through dispose, and then deleted through the repository; only a missing
 * id produces a Failure.
 */
package fr.brarivan.ocp.domain.boundedcontexts.history.services;

import fr.brarivan.ocp.domain.boundedcontexts.history.ProjectRevision;
import fr.brarivan.ocp.domain.boundedcontexts.history.repositories.IProjectRevisionRepository;
import fr.brarivan.ocp.domain.boundedcontexts.history.services.api.IProjectRevisionDeletionService;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.boundedcontexts.project.Project;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.eclipse.sirius.web.domain.services.api.IMessageService;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;

/**
 * Used to delete a {@link ProjectRevision}.
 */
@Service
public class ProjectRevisionDeletionService implements IProjectRevisionDeletionService {

    private final IProjectRevisionRepository projectRevisionRepository;

    /**
     * Provides the not-found message used when the given id matches no revision.
     */
    private final IMessageService messageService;

    public ProjectRevisionDeletionService(IProjectRevisionRepository projectRevisionRepository, IMessageService messageService) {
        this.projectRevisionRepository = Objects.requireNonNull(projectRevisionRepository);
        this.messageService = Objects.requireNonNull(messageService);
    }

    @Override
    public IResult<Void> deleteProjectRevision(ICause cause, UUID projectRevisionId) {
        // A missing id leaves the store untouched and returns the not-found Failure.
        Optional<ProjectRevision> optionalRevision = this.projectRevisionRepository.findById(projectRevisionId);
        if (optionalRevision.isPresent()) {
            ProjectRevision revision = optionalRevision.get();
            // Deleting the loaded entity instead of calling deleteById lets dispose(cause) act on
            // the same instance that the repository removes.
            revision.dispose(cause);
            this.projectRevisionRepository.delete(revision);
            return new Success<>(null);
        }
        return new Failure<>(this.messageService.notFound());
    }

	@Override
	public IResult<Void> deleteProjectRevisionsByProjectId(ICause cause, AggregateReference<Project, String> project) {
        List<ProjectRevision> allProjectRevisions = this.projectRevisionRepository.findAllByProjectId(project.getId());
        // All revisions are disposed before the batch delete, and the same list feeds deleteAll.
        allProjectRevisions.forEach(projectRevision -> projectRevision.dispose(cause));
        this.projectRevisionRepository.deleteAll(allProjectRevisions);
        return new Success<>(null);
	}

}
