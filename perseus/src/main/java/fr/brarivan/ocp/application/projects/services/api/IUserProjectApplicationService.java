/*
 * Declares the contract for listing the projects owned by a user, one keyset-paginated window at a
 * time and narrowed by a filter map.
 */
package fr.brarivan.ocp.application.projects.services.api;

import java.util.Map;

import org.eclipse.sirius.web.application.project.dto.ProjectDTO;
import org.eclipse.sirius.web.domain.pagination.Window;
import org.springframework.data.domain.KeysetScrollPosition;

public interface IUserProjectApplicationService {
    Window<ProjectDTO> findOwnedProjects(String userId, KeysetScrollPosition keysetScrollPosition, int limit, Map<String, Object> filter);
}
