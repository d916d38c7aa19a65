package fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.ProjectOwnership;

import java.util.List;
import java.util.UUID;

import org.eclipse.sirius.web.domain.pagination.Window;
import org.springframework.data.domain.KeysetScrollPosition;

/**
 * The {@link ProjectOwnership} search service.
 *
 *
 */
public interface IProjectOwnershipSearchService {

    /**
     * Lists every ownership entry recorded for one project.
     */
    List<ProjectOwnership> findAllByProjectId(String projectId);

    /**
     * Search ProjectOwnerships where an account or a team owns the project.
     *
     */
    List<ProjectOwnership> findAllByOwnerId(UUID ownerId);

    /**
     * Tells whether the given user is recorded as an owner of the project.
     */
    Window<ProjectOwnership> findAllByOwnerId(UUID ownerId, KeysetScrollPosition position, int limit);

    boolean isOwner(UUID currentUserId, String projectId);

}
