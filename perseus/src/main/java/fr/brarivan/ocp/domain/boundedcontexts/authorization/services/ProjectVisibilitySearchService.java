/*
 * Answers visibility questions about a project by looking up its ProjectVisibility record by
 * project id in the repository, either as a yes-or-no privacy check or as the optional record
 * itself.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.ProjectVisibility;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories.IProjectVisibilityRepository;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IProjectVisibilitySearchService;

import java.util.Objects;
import java.util.Optional;

import org.springframework.stereotype.Service;

/**
 * Used to search project visibilities.
 *
 */
@Service
public class ProjectVisibilitySearchService implements IProjectVisibilitySearchService {
    private final IProjectVisibilityRepository projectVisibilityRepository;

    public ProjectVisibilitySearchService(IProjectVisibilityRepository projectVisibilityRepository) {
        this.projectVisibilityRepository = Objects.requireNonNull(projectVisibilityRepository);
    }

    @Override
    public boolean isPrivate(String projectId) {
        // A project with no visibility record counts as not private, because an empty lookup falls
        // through to false, so only a stored record marked private yields true.
        return this.projectVisibilityRepository.findByProjectId(projectId)
                .map(ProjectVisibility::isPrivate)
                .orElse(false);
    }

    public Optional<ProjectVisibility> findById(String projectId) {
        return this.projectVisibilityRepository.findByProjectId(projectId);
    }
}
