/*
 * Deletes one project revision by id after disposing it with the given cause, and reports a
 * not-found Failure when no revision has that id.
 */
package fr.brarivan.ocp.domain.boundedcontexts.history.services;

import fr.brarivan.ocp.domain.boundedcontexts.history.ProjectRevision;
import fr.brarivan.ocp.domain.boundedcontexts.history.repositories.IProjectRevisionRepository;
import fr.brarivan.ocp.domain.boundedcontexts.history.services.api.IProjectRevisionDeletionService;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.eclipse.sirius.web.domain.services.api.IMessageService;
import org.springframework.stereotype.Service;

@Service
public class ProjectRevisionDeletionService implements IProjectRevisionDeletionService {

    private final IProjectRevisionRepository projectRevisionRepository;

    private final IMessageService messageService;

    public ProjectRevisionDeletionService(IProjectRevisionRepository projectRevisionRepository, IMessageService messageService) {
        this.projectRevisionRepository = Objects.requireNonNull(projectRevisionRepository);
        this.messageService = Objects.requireNonNull(messageService);
    }

    @Override
    public IResult<Void> deleteProjectRevision(ICause cause, UUID projectRevisionId) {
        // The lookup comes first, so a missing id deletes nothing and the caller gets the Failure
        // instead of a silent no-op.
        final Optional<ProjectRevision> optionalResivion = projectRevisionRepository.findById(projectRevisionId);
        if (optionalResivion.isPresent()) {
            final ProjectRevision revision = optionalResivion.get();
            // dispose is called on the loaded revision before the repository delete, so it gets
            // the cause while the row still exists; the Success carries no value.
            revision.dispose(cause);
            projectRevisionRepository.delete(revision);
            return new Success<>(null);
        } else {
            return new Failure<>(this.messageService.notFound());
        }
    }
}
