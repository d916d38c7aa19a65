/*
 * Stores snapshots of a project's semantic data. createSemanticDataSnapshot first resolves the
 * owning project id through findProjectId, which walks the cause chain for a project-creation
 * event and otherwise looks up the project linked to the semantic data. If an id is found, the
 * snapshot is built with the cause, saved through the repository and returned as a Success. If
 * not, nothing is saved and a not-found Failure is returned.
 */
package fr.brarivan.ocp.domain.boundedcontexts.history.services;

import fr.brarivan.ocp.domain.boundedcontexts.history.SemanticDataSnapshot;
import fr.brarivan.ocp.domain.boundedcontexts.history.repositories.ISemanticDataSnapshotRepository;
import fr.brarivan.ocp.domain.boundedcontexts.history.services.api.ISemanticDataSnapshotCreationService;
import fr.brarivan.ocp.domain.services.api.IOCPMessageService;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.boundedcontexts.project.events.ProjectCreatedEvent;
import org.eclipse.sirius.web.domain.boundedcontexts.projectsemanticdata.ProjectSemanticData;
import org.eclipse.sirius.web.domain.boundedcontexts.projectsemanticdata.services.api.IProjectSemanticDataSearchService;
import org.eclipse.sirius.web.domain.boundedcontexts.semanticdata.SemanticData;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;

@Service
public class SemanticDataSnapshotCreationService implements ISemanticDataSnapshotCreationService {

    private final ISemanticDataSnapshotRepository semanticDataSnapshotRepository;

    private final IProjectSemanticDataSearchService projectSemanticDataSearchService;

    private final IOCPMessageService messageService;

    public SemanticDataSnapshotCreationService(ISemanticDataSnapshotRepository semanticDataSnapshotRepository, IProjectSemanticDataSearchService projectSemanticDataSearchService, IOCPMessageService messageService) {
        this.semanticDataSnapshotRepository = Objects.requireNonNull(semanticDataSnapshotRepository);
        this.projectSemanticDataSearchService = Objects.requireNonNull(projectSemanticDataSearchService);
        this.messageService = Objects.requireNonNull(messageService);
    }

    @Override
    public IResult<SemanticDataSnapshot> createSemanticDataSnapshot(ICause cause, Instant createdOn, SemanticData semanticData) {
        // The project id is required, because the snapshot cannot be built without it.
        Optional<String> optionalProjectId = this.findProjectId(cause, semanticData);
        if (optionalProjectId.isPresent()) {
            String projectId = optionalProjectId.get();
            var snapshot = SemanticDataSnapshot.newSemanticDataSnapshot()
                    .createdOn(createdOn)
                    .projectId(projectId)
                    .semanticData(semanticData)
                    .build(cause);
            this.semanticDataSnapshotRepository.save(snapshot);
            return new Success<>(snapshot);
        } else {
            // No ProjectCreatedEvent was found in the causes, and no project is linked to this
            // semantic data.
            return new Failure<>(this.messageService.notFound());
        }
    }

    /**
     * The cause chain is consulted before the database, so a project-creation cause spares the
     * search service call.
     */
    private Optional<String> findProjectId(ICause cause, SemanticData semanticData) {
        Optional<String> result = Optional.empty();
        ICause currentCause = cause;
        // The walk follows causedBy until the chain ends or an id is set. For causes A, then B as
        // a ProjectCreatedEvent, then C, the id comes from B and C is not visited.
        while (currentCause != null && result.isEmpty()) {
            if (currentCause instanceof ProjectCreatedEvent projectCreatedEvent) {
                result = Optional.of(projectCreatedEvent.project().getId());
                // This sends control to the loop test, which now fails because result holds a
                // value.
                continue;
            }
            currentCause = currentCause.causedBy();
        }
        if (result.isEmpty()) {
            // The semantic data id is used directly as the aggregate reference, and the linked
            // project's id is read from the match. No match leaves the result empty.
            result = this.projectSemanticDataSearchService.findBySemanticDataId(AggregateReference.to(semanticData.getId()))
                    .map(ProjectSemanticData::getProject)
                    .map(AggregateReference::getId);
        }
        return result;
    }
}
