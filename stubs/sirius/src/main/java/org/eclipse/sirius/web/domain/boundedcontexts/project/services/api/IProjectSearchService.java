// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.domain.boundedcontexts.project.services.api;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.sirius.web.domain.boundedcontexts.project.Project;
import org.eclipse.sirius.web.domain.pagination.Window;
import org.springframework.data.domain.KeysetScrollPosition;

/**
 * Finds projects.
 */
public interface IProjectSearchService {

    boolean existsById(String projectId);

    Optional<Project> findById(String projectId);

    List<Project> findAllByIds(List<String> projectIds);

    Window<Project> findAll(List<String> projectIds, KeysetScrollPosition position, int limit, Map<String, Object> filter);
}
