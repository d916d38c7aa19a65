/*
 * Entry point for project revision operations: listing a project's revisions as DTOs, renaming a
 * revision, restoring one into an editing context, and deleting one. Each operation hands the work
 * to a domain or application service. Listing maps each revision entity through the mapper. Rename
 * and delete convert the returned IResult into a payload keyed by the input's id. Restore returns
 * the change descriptions the restore service produces. Listing runs in a read-only transaction;
 * the other three run in read-write transactions.
 */
package fr.brarivan.ocp.application.history.services;

import fr.brarivan.ocp.application.history.dto.DeleteProjectRevisionInput;
import fr.brarivan.ocp.application.history.dto.ProjectRevisionDTO;
import fr.brarivan.ocp.application.history.dto.RestoreProjectRevisionInput;
import fr.brarivan.ocp.application.history.dto.UpdateProjectRevisionNameInput;
import fr.brarivan.ocp.application.history.services.api.IProjectRevisionApplicationService;
import fr.brarivan.ocp.application.history.services.api.IProjectRevisionDeletionApplicationService;
import fr.brarivan.ocp.application.history.services.api.IProjectRevisionMapper;
import fr.brarivan.ocp.application.history.services.api.IProjectRevisionRestoreApplicationService;
import fr.brarivan.ocp.domain.boundedcontexts.history.services.api.IProjectRevisionSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.history.services.api.IProjectRevisionUpdateService;

import java.util.List;
import java.util.Objects;

import org.eclipse.sirius.components.collaborative.api.ChangeDescription;
import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IEditingContext;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.core.api.SuccessPayload;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of {@link IProjectRevisionApplicationService}.
 *
 */
@Service
public class ProjectRevisionApplicationService implements IProjectRevisionApplicationService {

    private final IProjectRevisionSearchService projectRevisionSearchService;

    private final IProjectRevisionUpdateService projectRevisionUpdateService;

    private final IProjectRevisionRestoreApplicationService projectRevisionRestoreService;

    private final IProjectRevisionDeletionApplicationService projectRevisionDeletionService;

    private final IProjectRevisionMapper projectRevisionMapper;

    /**
     * All five collaborators are required; a null one fails construction with a
     * NullPointerException.
     */
    public ProjectRevisionApplicationService(IProjectRevisionSearchService projectRevisionSearchService,
                                             IProjectRevisionUpdateService projectRevisionUpdateService, IProjectRevisionRestoreApplicationService projectRevisionRestoreService,
                                             IProjectRevisionDeletionApplicationService projectRevisionDeletionService, IProjectRevisionMapper projectRevisionMapper) {
        this.projectRevisionSearchService = Objects.requireNonNull(projectRevisionSearchService);
        this.projectRevisionUpdateService = Objects.requireNonNull(projectRevisionUpdateService);
        this.projectRevisionMapper = Objects.requireNonNull(projectRevisionMapper);
        this.projectRevisionRestoreService = Objects.requireNonNull(projectRevisionRestoreService);
        this.projectRevisionDeletionService = Objects.requireNonNull(projectRevisionDeletionService);
    }

    @Override
    @Transactional(readOnly = true)
    public List<ProjectRevisionDTO> findAllProjectRevisions(String projectId) {
        // Each revision is mapped one-to-one to a DTO, and the list keeps the order in which the
        // search service returns the revisions.
        return this.projectRevisionSearchService.findAllProjectRevisions(projectId).stream().map(this.projectRevisionMapper::toDTO).toList();
    }

    @Override
    @Transactional
    public IPayload updateProjectRevisionName(UpdateProjectRevisionNameInput input) {
        // The whole input is passed as the first argument, together with the revision id and new
        // name taken from it.
        var updateResult = this.projectRevisionUpdateService.updateName(input, input.projectRevisionId(), input.newName());
        // Any result that is not a Success is treated as a Failure. Either way the payload carries
        // input.id(), so the response can be matched to its request.
        if (updateResult instanceof Success) {
            return new SuccessPayload(input.id());
        } else {
            // The failure's message is copied into the ErrorPayload so the caller sees why the
            // rename was refused.
            return new ErrorPayload(input.id(), ((Failure<Void>) updateResult).message());
        }
    }

    @Override
    @Transactional
    public List<ChangeDescription> restoreProjectRevision(IEditingContext editingContext, RestoreProjectRevisionInput input) {
        // The revision is loaded by id first, so the restore service receives the entity as well
        // as the original input.
        var optionalRevision = this.projectRevisionSearchService.findById(input.projectRevisionId());
        if (optionalRevision.isPresent()) {
            return this.projectRevisionRestoreService.restoreProjectRevision(editingContext, optionalRevision.get(), input);
        }
        // An unknown revision id yields an empty change list rather than an error, so callers see
        // that nothing changed.
        return List.of();
    }

    @Override
    @Transactional
    public IPayload deleteProjectRevision(DeleteProjectRevisionInput input) {
        // Deletion follows the same pattern as rename: Success becomes a SuccessPayload, anything
        // else becomes an ErrorPayload with the failure's message.
        var deletionResult = this.projectRevisionDeletionService.deleteRevision(input, input.projectRevisionId());
        if (deletionResult instanceof Success) {
            return new SuccessPayload(input.id());
        } else {
            return new ErrorPayload(input.id(), ((Failure<Void>) deletionResult).message());
        }
    }
}
