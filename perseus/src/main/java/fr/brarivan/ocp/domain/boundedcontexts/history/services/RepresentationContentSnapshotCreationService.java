/*
 * Stores snapshots of representation content, each tagged with the id of the project it belongs
 * to. The plain creation path takes that project id from its caller, while the tombstone path must
 * resolve it through findProjectId. Both paths build the snapshot with the cause, save it through
 * the snapshot repository and return the built instance in a Success. When no project id can be
 * resolved, the tombstone path returns a not-found Failure and saves nothing.
 */
package fr.brarivan.ocp.domain.boundedcontexts.history.services;

import fr.brarivan.ocp.domain.boundedcontexts.history.RepresentationContentSnapshot;
import fr.brarivan.ocp.domain.boundedcontexts.history.repositories.IRepresentationContentSnapshotRepository;
import fr.brarivan.ocp.domain.boundedcontexts.history.services.api.IRepresentationContentSnapshotCreationService;
import fr.brarivan.ocp.domain.services.api.IOCPMessageService;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.boundedcontexts.project.events.ProjectCreatedEvent;
import org.eclipse.sirius.web.domain.boundedcontexts.projectsemanticdata.ProjectSemanticData;
import org.eclipse.sirius.web.domain.boundedcontexts.projectsemanticdata.services.api.IProjectSemanticDataSearchService;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.RepresentationContent;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.RepresentationMetadata;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;

@Service
public class RepresentationContentSnapshotCreationService implements IRepresentationContentSnapshotCreationService {

    private final IRepresentationContentSnapshotRepository representationContentSnapshotRepository;

    private final IProjectSemanticDataSearchService projectSemanticDataSearchService;

    private final IOCPMessageService messageService;

    public RepresentationContentSnapshotCreationService(IRepresentationContentSnapshotRepository representationContentSnapshotRepository, IProjectSemanticDataSearchService projectSemanticDataSearchService, IOCPMessageService messageService) {
        this.representationContentSnapshotRepository = Objects.requireNonNull(representationContentSnapshotRepository);
        this.projectSemanticDataSearchService = Objects.requireNonNull(projectSemanticDataSearchService);
        this.messageService = Objects.requireNonNull(messageService);
    }

    /**
     * This method never fails: the project id is used as given with no lookup, so whatever the
     * inputs, the snapshot is built, saved and returned as a Success.
     */
    @Override
    public IResult<RepresentationContentSnapshot> createRepresentationContentSnapshot(ICause cause, Instant createdOn, RepresentationContent representationContent, String projectId) {
        var snapshot = RepresentationContentSnapshot.newRepresentationContentSnapshot()
                .createdOn(createdOn)
                .representationContent(representationContent)
                .projectId(projectId)
                .build(cause);
        // The Success holds the instance built above, not whatever the repository's save returns.
        this.representationContentSnapshotRepository.save(snapshot);
        return new Success<>(snapshot);
    }

    /**
     * The tombstone is built from the representation's metadata instead of its content, so the
     * owning project has to be looked up here rather than passed in.
     */
    @Override
    public IResult<RepresentationContentSnapshot> createTombstoneRepresentationContentSnapshot(ICause cause, Instant createdOn, RepresentationMetadata representationMetadata) {
        Optional<String> optionalProjectId = this.findProjectId(cause, representationMetadata);
        if (optionalProjectId.isPresent()) {
            String projectId = optionalProjectId.get();
            var snapshot = RepresentationContentSnapshot.newRepresentationContentSnapshot()
                    .createdOn(createdOn)
                    .tombstone(representationMetadata)
                    .projectId(projectId)
                    .build(cause);
            this.representationContentSnapshotRepository.save(snapshot);
            return new Success<>(snapshot);
        } else {
            // Neither the cause chain nor the semantic data link named a project, so no snapshot
            // is saved.
            return new Failure<>(this.messageService.notFound());
        }
    }

    /**
     * Order matters here: the cause chain is checked first, and the database lookup runs only when
     * that chain holds no project-creation event.
     */
    private Optional<String> findProjectId(ICause cause, RepresentationMetadata representationMetadata) {
        Optional<String> result = Optional.empty();
        ICause currentCause = cause;
        // The walk follows causedBy links until the chain ends or a project id is found. For a
        // chain A, then B as a ProjectCreatedEvent, then C, A is passed over, B's project id is
        // taken and C is never visited.
        while (currentCause != null && result.isEmpty()) {
            if (currentCause instanceof ProjectCreatedEvent projectCreatedEvent) {
                result = Optional.of(projectCreatedEvent.project().getId());
                // Control jumps back to the loop test, which now fails because result is filled,
                // so the walk stops without stepping to the next cause.
                continue;
            }
            currentCause = currentCause.causedBy();
        }
        if (result.isEmpty()) {
            // The semantic data id is cast to UUID to build the aggregate reference. An empty
            // search result leaves the Optional empty.
            result = this.projectSemanticDataSearchService.findBySemanticDataId(AggregateReference.to((UUID) representationMetadata.getSemanticData().getId()))
                    .map(ProjectSemanticData::getProject)
                    .map(AggregateReference::getId);
        }
        return result;
    }
}
