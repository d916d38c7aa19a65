/*
 * Changes the name or the author set of a stored project revision, applies the change through the
 * revision's own update methods and then saves it back.
 */
package fr.brarivan.ocp.domain.boundedcontexts.history.services;

import fr.brarivan.ocp.domain.boundedcontexts.history.ProjectRevision;
import fr.brarivan.ocp.domain.boundedcontexts.history.ProjectRevisionAuthor;
import fr.brarivan.ocp.domain.boundedcontexts.history.repositories.IProjectRevisionRepository;
import fr.brarivan.ocp.domain.boundedcontexts.history.services.api.IProjectRevisionUpdateService;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.eclipse.sirius.web.domain.services.api.IMessageService;
import org.springframework.stereotype.Service;

@Service
public class ProjectRevisionUpdateService implements IProjectRevisionUpdateService {

    private final IProjectRevisionRepository projectRevisionRepository;

    private final IMessageService messageService;

    public ProjectRevisionUpdateService(IProjectRevisionRepository projectRevisionRepository, IMessageService messageService) {
        this.projectRevisionRepository = Objects.requireNonNull(projectRevisionRepository);
        this.messageService = Objects.requireNonNull(messageService);
    }

    @Override
    public IResult<Void> updateName(ICause cause, UUID projectRevisionId, String name) {
        final IResult<Void> result;

        // updateName works from an id, so the revision must exist. A missing id leaves the store
        // untouched and returns a Failure carrying the not-found message.
        Optional<ProjectRevision> optionalRevision = this.projectRevisionRepository.findById(projectRevisionId);

        if (optionalRevision.isPresent()) {
            var revision = optionalRevision.get();
            // The aggregate method receives the cause along with the new name, and save then
            // persists the changed instance.
            revision.updateName(cause, name);
            this.projectRevisionRepository.save(revision);
            result = new Success<>(null);
        } else {
            result = new Failure<>(this.messageService.notFound());
        }
        return result;
    }

    @Override
    public void updateRevisionAuthors(ICause cause, ProjectRevision revision, Set<ProjectRevisionAuthor> authors) {
        // Unlike updateName, this does no lookup. The caller passes an already loaded revision,
        // which is changed and saved as given, with no existence check and no result.
        revision.updateRevisionAuthors(cause, authors);
        this.projectRevisionRepository.save(revision);
    }
}
