// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.domain.boundedcontexts.projectsemanticdata.services;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.web.domain.boundedcontexts.project.Project;
import org.eclipse.sirius.web.domain.boundedcontexts.projectsemanticdata.ProjectSemanticData;
import org.eclipse.sirius.web.domain.boundedcontexts.projectsemanticdata.repositories.IProjectSemanticDataRepository;
import org.eclipse.sirius.web.domain.boundedcontexts.projectsemanticdata.services.api.IProjectSemanticDataSearchService;
import org.eclipse.sirius.web.domain.boundedcontexts.semanticdata.SemanticData;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;

/**
 * Finds the links between projects and their semantic data in their repository.
 */
@Service
public class ProjectSemanticDataSearchService implements IProjectSemanticDataSearchService {

    private final IProjectSemanticDataRepository projectSemanticDataRepository;

    public ProjectSemanticDataSearchService(IProjectSemanticDataRepository projectSemanticDataRepository) {
        this.projectSemanticDataRepository = Objects.requireNonNull(projectSemanticDataRepository);
    }

    @Override
    public Optional<ProjectSemanticData> findByProjectId(AggregateReference<Project, String> project) {
        return this.projectSemanticDataRepository.findByProjectId(project.getId());
    }

    @Override
    public Optional<ProjectSemanticData> findBySemanticDataId(AggregateReference<SemanticData, UUID> semanticData) {
        return this.projectSemanticDataRepository.findBySemanticDataId(semanticData.getId());
    }
}
