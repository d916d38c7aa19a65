/*
 * Stores snapshots of representation metadata, either as a normal record or as a tombstone marking
 * removal. Both paths first resolve the owning project id through findProjectId. That method walks
 * the cause chain for a project-creation event and otherwise asks the project semantic data search
 * service which project holds the metadata's semantic data. With an id, the snapshot is built with
 * the cause, saved through the repository and returned as a Success. Without one, nothing is saved
 * and a not-found Failure is returned.
 */
package fr.brarivan.ocp.domain.boundedcontexts.history.services;

import fr.brarivan.ocp.domain.boundedcontexts.history.RepresentationMetadataSnapshot;
import fr.brarivan.ocp.domain.boundedcontexts.history.repositories.IRepresentationMetadataSnapshotRepository;
import fr.brarivan.ocp.domain.boundedcontexts.history.services.api.IRepresentationMetadataSnapshotCreationService;
import fr.brarivan.ocp.domain.services.api.IOCPMessageService;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.boundedcontexts.project.events.ProjectCreatedEvent;
import org.eclipse.sirius.web.domain.boundedcontexts.projectsemanticdata.ProjectSemanticData;
import org.eclipse.sirius.web.domain.boundedcontexts.projectsemanticdata.services.api.IProjectSemanticDataSearchService;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.RepresentationMetadata;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;

@Service
public class RepresentationMetadataSnapshotCreationService implements IRepresentationMetadataSnapshotCreationService {

    private final IRepresentationMetadataSnapshotRepository representationMetadataSnapshotRepository;

    private final IProjectSemanticDataSearchService projectSemanticDataSearchService;

    private final IOCPMessageService messageService;

    public RepresentationMetadataSnapshotCreationService(IRepresentationMetadataSnapshotRepository representationMetadataSnapshotRepository, IProjectSemanticDataSearchService projectSemanticDataSearchService, IOCPMessageService messageService) {
        this.representationMetadataSnapshotRepository = Objects.requireNonNull(representationMetadataSnapshotRepository);
        this.projectSemanticDataSearchService = Objects.requireNonNull(projectSemanticDataSearchService);
        this.messageService = Objects.requireNonNull(messageService);
    }

    /**
     * This method succeeds only when a project id is resolved. The snapshot carries the metadata
     * as given and is not marked as a tombstone.
     */
    @Override
    public IResult<RepresentationMetadataSnapshot> createRepresentationMetadataSnapshot(ICause cause, Instant createdOn, RepresentationMetadata representationMetadata) {
        Optional<String> optionalProjectId = this.findProjectId(cause, representationMetadata);
        if (optionalProjectId.isPresent()) {
            String projectId = optionalProjectId.get();
            var snapshot = RepresentationMetadataSnapshot.newRepresentationMetadataSnapshot()
                    .createdOn(createdOn)
                    .representationMetadata(representationMetadata)
                    .projectId(projectId)
                    .build(cause);
            this.representationMetadataSnapshotRepository.save(snapshot);
            return new Success<>(snapshot);
        } else {
            // No project was found in the cause chain or through the semantic data link.
            return new Failure<>(this.messageService.notFound());
        }
    }

    /**
     * This method builds the same snapshot as the normal path but sets the tombstone flag, so
     * later readers can tell that the representation was removed at createdOn.
     */
    @Override
    public IResult<RepresentationMetadataSnapshot> createTombstoneRepresentationMetadataSnapshot(ICause cause, Instant createdOn, RepresentationMetadata representationMetadata) {
        Optional<String> optionalProjectId = this.findProjectId(cause, representationMetadata);
        if (optionalProjectId.isPresent()) {
            String projectId = optionalProjectId.get();
            var snapshot = RepresentationMetadataSnapshot.newRepresentationMetadataSnapshot()
                    .createdOn(createdOn)
                    .representationMetadata(representationMetadata)
                    .projectId(projectId)
                    .tombstone(true)
                    .build(cause);
            this.representationMetadataSnapshotRepository.save(snapshot);
            return new Success<>(snapshot);
        } else {
            return new Failure<>(this.messageService.notFound());
        }
    }

    /**
     * The cause chain is checked before the database, so the semantic data lookup runs only when
     * no ancestor cause is a ProjectCreatedEvent.
     */
    private Optional<String> findProjectId(ICause cause, RepresentationMetadata representationMetadata) {
        Optional<String> result = Optional.empty();
        ICause currentCause = cause;
        // The loop stops at the end of the chain or at the first match. In a chain A, then B as a
        // ProjectCreatedEvent, then C, the id comes from B and C is never reached.
        while (currentCause != null && result.isEmpty()) {
            if (currentCause instanceof ProjectCreatedEvent projectCreatedEvent) {
                result = Optional.of(projectCreatedEvent.project().getId());
                // Going back to the loop test ends the walk, since result is no longer empty.
                continue;
            }
            currentCause = currentCause.causedBy();
        }
        if (result.isEmpty()) {
            // The metadata's semantic data id is cast to UUID for the aggregate reference, and the
            // owning project's id is read from the match. No match leaves the result empty.
            result = this.projectSemanticDataSearchService.findBySemanticDataId(AggregateReference.to((UUID) representationMetadata.getSemanticData().getId()))
                    .map(ProjectSemanticData::getProject)
                    .map(AggregateReference::getId);
        }
        return result;
    }
}
