// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.domain.boundedcontexts.project.services;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.eclipse.sirius.web.domain.boundedcontexts.project.Project;
import org.eclipse.sirius.web.domain.boundedcontexts.project.repositories.IProjectRepository;
import org.eclipse.sirius.web.domain.boundedcontexts.project.services.api.IProjectSearchService;
import org.eclipse.sirius.web.domain.pagination.Window;
import org.springframework.data.domain.KeysetScrollPosition;
import org.springframework.data.domain.ScrollPosition;
import org.springframework.stereotype.Service;

/**
 * Finds projects in the project repository.
 */
@Service
public class ProjectSearchService implements IProjectSearchService {

    private static final String ID = "id";

    private final IProjectRepository projectRepository;

    public ProjectSearchService(IProjectRepository projectRepository) {
        this.projectRepository = Objects.requireNonNull(projectRepository);
    }

    @Override
    public boolean existsById(String projectId) {
        return this.projectRepository.existsById(projectId);
    }

    @Override
    public Optional<Project> findById(String projectId) {
        return this.projectRepository.findById(projectId);
    }

    @Override
    public List<Project> findAllByIds(List<String> projectIds) {
        return this.projectRepository.findAllById(projectIds);
    }

    /**
     * Pages over the given projects ordered by id: forward after the id of the position, or backward before it. The
     * filter is not used by the stand-in.
     */
    @Override
    public Window<Project> findAll(List<String> projectIds, KeysetScrollPosition position, int limit, Map<String, Object> filter) {
        List<Project> projects = this.projectRepository.findAllById(projectIds).stream().sorted(Comparator.comparing(Project::getId)).toList();
        Object cursor = position.getKeys().get(ID);
        Window<Project> window;
        if (position.scrollsForward()) {
            List<Project> after = projects.stream().filter(project -> cursor == null || project.getId().compareTo(cursor.toString()) > 0).toList();
            List<Project> page = after.subList(0, Math.min(limit, after.size()));
            window = new Window<>(page, index -> this.positionOf(page.get(index)), after.size() > limit, projects.size() > after.size());
        } else {
            List<Project> before = projects.stream().filter(project -> cursor == null || project.getId().compareTo(cursor.toString()) < 0).toList();
            List<Project> page = before.subList(Math.max(0, before.size() - limit), before.size());
            window = new Window<>(page, index -> this.positionOf(page.get(index)), projects.size() > before.size(), before.size() > limit);
        }
        return window;
    }

    private ScrollPosition positionOf(Project project) {
        return ScrollPosition.forward(Map.of(ID, project.getId()));
    }
}
