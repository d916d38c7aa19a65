/*
 * Answers read queries about a project's revisions: whether any exist, lookup by id, the
 * neighbouring revision in time, and the full history in order. The two navigation methods first
 * load the reference revision by id and then ask the repository for the closest revision of the
 * same project on one side of its createdOn; an unknown id gives an empty Optional. The full
 * history needs the Project entity, so it is resolved through the project search service first.
 */
package fr.brarivan.ocp.domain.boundedcontexts.history.services;

import fr.brarivan.ocp.domain.boundedcontexts.history.ProjectRevision;
import fr.brarivan.ocp.domain.boundedcontexts.history.repositories.IProjectRevisionRepository;
import fr.brarivan.ocp.domain.boundedcontexts.history.services.api.IProjectRevisionSearchService;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.web.domain.boundedcontexts.project.Project;
import org.eclipse.sirius.web.domain.boundedcontexts.project.services.api.IProjectSearchService;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

@Service
public class ProjectRevisionSearchService implements IProjectRevisionSearchService {

    private IProjectSearchService projectSearchService;

    private IProjectRevisionRepository projectRevisionRepository;

    public ProjectRevisionSearchService(IProjectSearchService projectSearchService, IProjectRevisionRepository projectRevisionRepository) {
        this.projectSearchService = Objects.requireNonNull(projectSearchService);
        this.projectRevisionRepository = Objects.requireNonNull(projectRevisionRepository);
    }

    @Override
    public boolean existsByProjectId(String projectId) {
        // Delegates to a count query that yields true when at least one revision row carries this
        // project id.
        return this.projectRevisionRepository.exitsByProjectId(projectId);
    }

    @Override
    public Optional<ProjectRevision> findById(@NotNull UUID projectRevisionId) {
        return this.projectRevisionRepository.findById(projectRevisionId);
    }

    @Override
    public Optional<ProjectRevision> findNextRevision(@NotNull UUID projectRevisionId) {
        // The reference revision supplies both the project id and the timestamp, so the caller
        // only needs the revision id.
        Optional<ProjectRevision> optionalReferenceRevision = this.projectRevisionRepository.findById(projectRevisionId);
        if (optionalReferenceRevision.isPresent()) {
            final ProjectRevision referenceRevision = optionalReferenceRevision.get();
            final Instant timestamp = referenceRevision.getCreatedOn();
            // Strictly later than the reference, earliest first: with revisions at 10:00, 10:05
            // and 10:09, the 10:00 one gives 10:05, and the 10:09 one gives an empty Optional.
            return this.projectRevisionRepository.findOldestRevisionAfter(referenceRevision.getProject().getId(), timestamp);
        }
        return Optional.empty();
    }

    @Override
    public Optional<ProjectRevision> findPreviousRevision(@NotNull UUID projectRevisionId) {
        Optional<ProjectRevision> optionalReferenceRevision = this.projectRevisionRepository.findById(projectRevisionId);
        if (optionalReferenceRevision.isPresent()) {
            final ProjectRevision referenceRevision = optionalReferenceRevision.get();
            final Instant timestamp = referenceRevision.getCreatedOn();
            // Mirror of findNextRevision, using a strict earlier-than comparison and taking the
            // newest match, so the oldest revision has no predecessor.
            return this.projectRevisionRepository.findNewestRevisionBefore(referenceRevision.getProject().getId(), timestamp);
        }
        return Optional.empty();
    }

    @Override
    public List<ProjectRevision> findAllProjectRevisions(String projectId) {
        Optional<Project> optionalProject = this.projectSearchService.findById(projectId);
        if (optionalProject.isPresent()) {
            var project = optionalProject.get();
            // The ascending sort puts the oldest revision first, and Stream.toList returns an
            // unmodifiable list. An unknown project id falls through to an empty list.
            return projectRevisionRepository.findAllByProject(project, Sort.by(Sort.Direction.ASC, "created_on")).stream().toList();
        }
        return List.of();
    }
}
