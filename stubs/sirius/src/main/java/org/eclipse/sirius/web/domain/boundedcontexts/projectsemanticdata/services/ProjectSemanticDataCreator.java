// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.domain.boundedcontexts.projectsemanticdata.services;

import java.util.Objects;

import org.eclipse.sirius.web.domain.boundedcontexts.project.events.ProjectCreatedEvent;
import org.eclipse.sirius.web.domain.boundedcontexts.projectsemanticdata.ProjectSemanticData;
import org.eclipse.sirius.web.domain.boundedcontexts.projectsemanticdata.repositories.IProjectSemanticDataRepository;
import org.eclipse.sirius.web.domain.boundedcontexts.semanticdata.SemanticData;
import org.eclipse.sirius.web.domain.boundedcontexts.semanticdata.repositories.ISemanticDataRepository;
import org.springframework.context.event.EventListener;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;

/**
 * Gives each new project its semantic data, in the transaction that creates the project: the id of that semantic
 * data is the id of the project's editing context.
 */
@Service
public class ProjectSemanticDataCreator {

    private final ISemanticDataRepository semanticDataRepository;

    private final IProjectSemanticDataRepository projectSemanticDataRepository;

    public ProjectSemanticDataCreator(ISemanticDataRepository semanticDataRepository, IProjectSemanticDataRepository projectSemanticDataRepository) {
        this.semanticDataRepository = Objects.requireNonNull(semanticDataRepository);
        this.projectSemanticDataRepository = Objects.requireNonNull(projectSemanticDataRepository);
    }

    @EventListener
    public void onProjectCreated(ProjectCreatedEvent event) {
        SemanticData semanticData = this.semanticDataRepository.save(SemanticData.newSemanticData(event));
        var projectSemanticData = ProjectSemanticData.newProjectSemanticData(AggregateReference.to(event.project().getId()), AggregateReference.to(semanticData.getId()), "main");
        this.projectSemanticDataRepository.save(projectSemanticData);
    }
}
