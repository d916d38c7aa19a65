/*
 * Rolls a project's representations back to their state at a given instant. restoreAt turns the
 * project's editing context id into a semantic data reference, loads the current representation
 * metadata, and loads the metadata and content snapshots taken at the timestamp. It then works in
 * three ordered phases: it deletes representations that are missing or tombstoned in the
 * snapshots, hands the surviving ones to the update service, and hands the same survivors to the
 * creation service. The returned ChangeDescription list reports deletions first, then reloads,
 * then whatever the update service reported.
 */
package fr.brarivan.ocp.application.history.services;

import fr.brarivan.ocp.application.history.services.api.IRepresentationRestorationCreationService;
import fr.brarivan.ocp.application.history.services.api.IRepresentationRestorationUpdateService;
import fr.brarivan.ocp.application.history.services.api.IRepresentationRestoreApplicationService;
import fr.brarivan.ocp.domain.boundedcontexts.history.RepresentationContentSnapshot;
import fr.brarivan.ocp.domain.boundedcontexts.history.RepresentationMetadataSnapshot;
import fr.brarivan.ocp.domain.boundedcontexts.history.services.api.IRepresentationContentSnapshotSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.history.services.api.IRepresentationMetadataSnapshotSearchService;
import fr.brarivan.ocp.domain.services.api.IOCPMessageService;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.eclipse.sirius.components.collaborative.api.ChangeDescription;
import org.eclipse.sirius.components.core.api.IInput;
import org.eclipse.sirius.web.application.UUIDParser;
import org.eclipse.sirius.web.application.project.services.api.IProjectEditingContextApplicationService;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.RepresentationMetadata;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.services.api.IRepresentationMetadataDeletionService;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.services.api.IRepresentationMetadataSearchService;
import org.eclipse.sirius.web.domain.boundedcontexts.semanticdata.SemanticData;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RepresentationRestoreApplicationService implements IRepresentationRestoreApplicationService {

    private final IRepresentationMetadataSnapshotSearchService representationMetadataSnapshotSearchService;

    private final IRepresentationContentSnapshotSearchService representationContentSnapshotSearchService;

    private final IRepresentationMetadataSearchService representationMetadataSearchService;

    private final IRepresentationRestorationUpdateService representationRestorationUpdateService;

    private final IRepresentationRestorationCreationService representationRestorationCreationService;

    private final IProjectEditingContextApplicationService projectEditingContextApplicationService;

    private final IRepresentationMetadataDeletionService representationMetadataDeletionService;

    private final IOCPMessageService messageService;

    /**
     * Six of the eight collaborators are read from the configuration bean and the other two are
     * injected directly; every one is null-checked, so a missing dependency fails at construction
     * instead of partway through a restore.
     */
    public RepresentationRestoreApplicationService(RepresentationRestoreApplicationServiceConfiguration configuration,
            IProjectEditingContextApplicationService projectEditingContextApplicationService, IOCPMessageService messageService) {
        this.representationMetadataSnapshotSearchService = Objects
                .requireNonNull(configuration.getRepresentationMetadataSnapshotSearchService());
        this.representationContentSnapshotSearchService = Objects
                .requireNonNull(configuration.getRepresentationContentSnapshotSearchService());
        this.representationMetadataSearchService = Objects.requireNonNull(configuration.getRepresentationMetadataSearchService());
        this.representationRestorationUpdateService = Objects.requireNonNull(configuration.getRepresentationRestorationUpdateService());
        this.representationRestorationCreationService = Objects.requireNonNull(configuration.getRepresentationRestorationCreationService());
        this.projectEditingContextApplicationService = Objects.requireNonNull(projectEditingContextApplicationService);
        this.representationMetadataDeletionService = Objects.requireNonNull(configuration.getRepresentationMetadataDeletionService());
        this.messageService = Objects.requireNonNull(messageService);
    }

    /**
     * Through Spring's transaction proxy, the deletions and the writes made by the update and
     * creation services commit or roll back together.
     */
    @Transactional
    @Override
    public IResult<List<ChangeDescription>> restoreAt(String projectId, IInput input, Instant timestamp) {
        List<ChangeDescription> changes = new ArrayList<>();
        var optionalEditingContextId = this.projectEditingContextApplicationService.getEditingContextId(projectId, null);

        var parser = new UUIDParser();

        // An absent editing context id and an id that does not parse as a UUID both leave this
        // Optional empty, so both return the notFound Failure below before anything is read or
        // deleted.
        Optional<AggregateReference<SemanticData, UUID>> optionalSemanticDataAggregateReference = optionalEditingContextId.flatMap(parser::parse)
                .map(AggregateReference::to);
        if (optionalSemanticDataAggregateReference.isEmpty()) {
            return new Failure(this.messageService.notFound());
        }
        var semanticDataAggregateReference = optionalSemanticDataAggregateReference.get();

        List<RepresentationMetadata> currentRepresentationsMetadata = this.representationMetadataSearchService
                .findAllRepresentationMetadataBySemanticData(semanticDataAggregateReference);

        // Both snapshot lists come from the same project id and timestamp; this method only reads
        // the metadata snapshots itself and passes the content snapshots through unchanged.
        List<RepresentationMetadataSnapshot> metadataSnapshotsToRestore = this.representationMetadataSnapshotSearchService
                .findAllByProjectIdAndTimestamp(projectId, timestamp);
        List<RepresentationContentSnapshot> contentSnapshotsToRestore = this.representationContentSnapshotSearchService
                .findAllByProjectIdAndTimestamp(projectId, timestamp);

        // For example, with current {A, B, C} and snapshots A live, B tombstoned and D live, the
        // kept set is {A, D}, so B and C are deleted.
        Set<String> deletedRepresentationIds = this.findObsoleteRepresentations(currentRepresentationsMetadata, metadataSnapshotsToRestore);
        for (String representationId : deletedRepresentationIds) {
            // Each successful deletion is paired with a REPRESENTATION_DELETION change carrying
            // the same id string; HashSet iteration leaves the order among deletions unspecified.
            new UUIDParser().parse(representationId).ifPresent(representationUUID -> {
                this.representationMetadataDeletionService.delete(input, semanticDataAggregateReference, representationUUID);
                changes.add(new ChangeDescription("REPRESENTATION_DELETION", representationId, input));
            });
        }
        // Pruning here keeps deleted representations out of the reload set and out of the list
        // given to the creation service; without it they would be reloaded and treated as still
        // existing.
        currentRepresentationsMetadata
                .removeIf(representationMetadata -> deletedRepresentationIds.contains(representationMetadata.getRepresentationMetadataId().toString()));

        Set<UUID> representationsToReload = currentRepresentationsMetadata.stream().map(RepresentationMetadata::getRepresentationMetadataId)
                .collect(Collectors.toSet());

        // The update service receives only the surviving ids, here {A}, together with the full
        // snapshot lists; its changes are appended after the reload changes.
        List<ChangeDescription> updateChanges = this.representationRestorationUpdateService.updateRepresentations(input, representationsToReload,
                metadataSnapshotsToRestore, contentSnapshotsToRestore);

        // A reload change is emitted for every survivor, whether or not the update service altered
        // it.
        for (UUID representationId : representationsToReload) {
            changes.add(new ChangeDescription("RELOAD_REPRESENTATION", representationId.toString(), input));
        }

        changes.addAll(updateChanges);

        // Creation runs last and receives the pruned metadata list, so its view of existing
        // representations excludes the ones just deleted; nothing it does is added to the returned
        // changes.
        this.representationRestorationCreationService.createMissingRepresentations(input, currentRepresentationsMetadata, metadataSnapshotsToRestore,
                contentSnapshotsToRestore);

        return new Success<>(changes);
    }

    /**
     * A current representation is obsolete when no non-tombstone snapshot carries its id, which
     * covers both tombstoned ones and ones with no snapshot at all; an empty snapshot list
     * therefore marks every current representation for deletion.
     */
    private Set<String> findObsoleteRepresentations(List<RepresentationMetadata> currentRepresentationMetadata,
            List<RepresentationMetadataSnapshot> metadataSnapshotsToRestore) {
        Set<String> deletedRepresentationIds = new HashSet<>();
        Set<UUID> representationsToKeep = metadataSnapshotsToRestore.stream().filter(representationDataSnapshot -> !representationDataSnapshot.isTombstone())
                .map(RepresentationMetadataSnapshot::getRepresentationMetadataId).collect(Collectors.toSet());

        List<String> representationsToDelete = currentRepresentationMetadata.stream().map(RepresentationMetadata::getRepresentationMetadataId)
                .map(UUID::toString).filter(representationId -> !representationsToKeep.contains(UUID.fromString(representationId))).toList();

        for (String representationToDelete : representationsToDelete) {
            deletedRepresentationIds.add(representationToDelete);
        }

        return deletedRepresentationIds;
    }
}
