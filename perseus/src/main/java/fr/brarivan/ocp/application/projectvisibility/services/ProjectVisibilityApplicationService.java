/*
 * Application-layer entry point for project visibility. Reads are passed to a search service
 * inside a read-only transaction. Edits are passed to an update service inside a writable
 * transaction, and a Spring Security permission check on the input's project id runs first. The
 * edit's domain IResult is then turned into a GraphQL payload tagged with the input id, so callers
 * get a SuccessPayload or an ErrorPayload.
 */
package fr.brarivan.ocp.application.projectvisibility.services;

import fr.brarivan.ocp.application.projectvisibility.dto.EditProjectVisibilityInput;
import fr.brarivan.ocp.application.projectvisibility.services.api.IProjectVisibilityApplicationService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IProjectVisibilitySearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IProjectVisibilityUpdateService;

import java.util.Objects;

import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.core.api.SuccessPayload;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProjectVisibilityApplicationService implements IProjectVisibilityApplicationService {
    private final IProjectVisibilitySearchService projectVisibilitySearchService;
    private final IProjectVisibilityUpdateService projectVisibilityUpdateService;

    public ProjectVisibilityApplicationService(IProjectVisibilitySearchService projectVisibilitySearchService,
                                               IProjectVisibilityUpdateService projectVisibilityUpdateService) {
        this.projectVisibilitySearchService = Objects.requireNonNull(projectVisibilitySearchService);
        this.projectVisibilityUpdateService = Objects.requireNonNull(projectVisibilityUpdateService);
    }

    @Override
    @Transactional(readOnly = true)
    public boolean isPrivate(String projectId) {
        return this.projectVisibilitySearchService.isPrivate(projectId);
    }

    @Override
    @Transactional
    @PreAuthorize("hasPermission(#input.projectId, 'Project', 'update_visibility')")
    public IPayload editProjectVisibility(EditProjectVisibilityInput input) {
        // The payload stays null when the result is neither a Failure nor a Success, so callers
        // can receive null.
        IPayload payload = null;
        // The whole input is passed first, followed by its project id and its flag pulled out as
        // separate arguments.
        IResult<Void> result = this.projectVisibilityUpdateService.editProjectVisibility(input, input.projectId(), input.isPrivate());
        if (result instanceof Failure<Void> failure) {
            // The domain failure's message is copied as-is into the error payload, so the client
            // sees the update service's own text.
            payload = new ErrorPayload(input.id(), failure.message());
        } else if (result instanceof Success) {
            payload = new SuccessPayload(input.id());
        }
        return payload;
    }

}
