/*
 * Being @Primary, this bean is chosen over other IProjectSearchApplicationService beans when one
 * is injected. Both lookups first consult the authorization-side accessible-project search and
 * only then query projects. A single lookup returns empty for an inaccessible id, and a paged
 * listing is restricted to the ids of accessible projects.
 */
package fr.brarivan.ocp.application.projects.services;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IAccessibleProjectSearchService;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.eclipse.sirius.web.application.project.dto.ProjectDTO;
import org.eclipse.sirius.web.application.project.services.api.IProjectMapper;
import org.eclipse.sirius.web.application.project.services.api.IProjectSearchApplicationService;
import org.eclipse.sirius.web.domain.boundedcontexts.project.services.api.IProjectSearchService;
import org.eclipse.sirius.web.domain.pagination.Window;
import org.springframework.context.annotation.Primary;
import org.springframework.data.domain.KeysetScrollPosition;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation class in charge of retrieving projects once the authorization service authorized us.
 *
 */
@Service
@Primary
public class AccessibleProjectSearchApplicationService implements IProjectSearchApplicationService {

    private final IProjectSearchService projectSearchService;

    private final IAccessibleProjectSearchService accessibleProjectSearchService;

    private final IProjectMapper projectMapper;

    public AccessibleProjectSearchApplicationService(IProjectSearchService projectSearchService, IAccessibleProjectSearchService accessibleProjectSearchService, IProjectMapper projectMapper) {
        this.projectSearchService = Objects.requireNonNull(projectSearchService);
        this.accessibleProjectSearchService = Objects.requireNonNull(accessibleProjectSearchService);
        this.projectMapper = Objects.requireNonNull(projectMapper);
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<ProjectDTO> findById(String projectId) {
        Optional<ProjectDTO> optionalProjectDTO = Optional.empty();
        // An inaccessible project produces the same empty Optional as a missing one, so callers
        // cannot tell the two apart.
        if (this.accessibleProjectSearchService.existsById(projectId)) {
            optionalProjectDTO = this.projectSearchService.findById(projectId).map(this.projectMapper::toDTO);
        }
        return optionalProjectDTO;
    }

    @Transactional(readOnly = true)
    public Window<ProjectDTO> findAll(KeysetScrollPosition position, int limit, Map<String, Object> filter) {
        // Collects the id of every accessible project before any paging; position and limit only
        // apply to the later search.
        var accessibleProjectIs = this.accessibleProjectSearchService.findAll().stream().map(project -> project.getId()).toList();
        // With nothing accessible, the project search is skipped and an empty window is returned
        // whose position function gives back the incoming position, with no next and no previous
        // page.
        if (accessibleProjectIs.isEmpty()) {
            return new Window<>(org.springframework.data.domain.Window.from(List.of(), idx -> position), false);
        }
        // Position, limit and filter are forwarded unchanged but restricted to the accessible ids;
        // the mapped window keeps the search's content and flags, and hasPrevious is copied
        // across.
        var window = this.projectSearchService.findAll(accessibleProjectIs, position, limit, filter);
        return new Window<>(window.map(this.projectMapper::toDTO), window.hasPrevious());
    }
}
