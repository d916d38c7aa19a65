/*
 * Recreates representations that are present in the snapshots being restored but missing from the
 * current project data. It selects metadata snapshots that are not tombstones and whose id is
 * absent from the current metadata. Each selected snapshot is paired with the content snapshot
 * that has the same representation id. From that pair, a new metadata record and its content are
 * created from the snapshot values. A selected snapshot with no matching content snapshot is
 * skipped entirely.
 */
package fr.brarivan.ocp.application.history.services;

import fr.brarivan.ocp.application.history.services.api.IRepresentationRestorationCreationService;
import fr.brarivan.ocp.domain.boundedcontexts.history.RepresentationContentSnapshot;
import fr.brarivan.ocp.domain.boundedcontexts.history.RepresentationIconURLSnapshot;
import fr.brarivan.ocp.domain.boundedcontexts.history.RepresentationMetadataSnapshot;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.RepresentationIconURL;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.RepresentationMetadata;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.services.api.IRepresentationContentCreationService;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.services.api.IRepresentationMetadataCreationService;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;

/**
 * This implementation of {@link IRepresentationRestorationCreationService} is tailored for the
 * restoration feature requirements.
 *
 */
@Service
public class RepresentationRestorationCreationService implements IRepresentationRestorationCreationService {

    private final IRepresentationMetadataCreationService representationMetadataCreationService;

    private final IRepresentationContentCreationService representationContentCreationService;

    public RepresentationRestorationCreationService(IRepresentationMetadataCreationService representationMetadataCreationService,
            IRepresentationContentCreationService representationContentCreationService) {
        this.representationMetadataCreationService = Objects.requireNonNull(representationMetadataCreationService);
        this.representationContentCreationService = Objects.requireNonNull(representationContentCreationService);
    }

    @Override
    public void createMissingRepresentations(ICause cause, List<RepresentationMetadata> currentRepresentationMetadata,
            List<RepresentationMetadataSnapshot> metadataSnapshotsToRestore, List<RepresentationContentSnapshot> contentSnapshotsToRestore) {
        // These are the ids of representations that currently exist, used to skip snapshots whose
        // representation is still present.
        List<UUID> existingRepresentationDataIds = currentRepresentationMetadata.stream().map(RepresentationMetadata::getId).toList();

        // Snapshots flagged as tombstones are never recreated. Collecting into a set merges
        // snapshots that are equal, and the set does not keep the order of the input list, so
        // creation order follows the set's iteration order.
        Set<RepresentationMetadataSnapshot> representationsToCreate = metadataSnapshotsToRestore.stream()
                .filter(representationMetadataSnapshot -> !representationMetadataSnapshot.isTombstone())
                .filter(representationMetadataSnapshot -> !existingRepresentationDataIds.contains(representationMetadataSnapshot.getRepresentationMetadataId()))
                .collect(Collectors.toSet());
        for (RepresentationMetadataSnapshot representationMetadataSnapshot : representationsToCreate) {
            UUID representationId = representationMetadataSnapshot.getRepresentationMetadataId();
            // Only the first content snapshot with the same id is used. Without one, neither
            // metadata nor content is created, so this code never creates metadata without
            // content.
            contentSnapshotsToRestore.stream()
                    .filter(contentSnapshot -> contentSnapshot.getRepresentationContentId().equals(representationId))
                    .findFirst()
                    .ifPresent(contentSnapshot -> {
                        // Each stored snapshot url becomes a new RepresentationIconURL, keeping
                        // the snapshot's icon order.
                        List<RepresentationIconURL> representationIconURLs = representationMetadataSnapshot.getRepresentationMetadataIconUrls()
                                .stream()
                                .map(RepresentationIconURLSnapshot::url)
                                .map(RepresentationIconURL::new)
                                .toList();

                        // The new metadata reuses the snapshot's representation id, which is also
                        // the id the content snapshot was matched on and the id the content is
                        // created under below.
                        RepresentationMetadata representationMetadata = RepresentationMetadata.newRepresentationMetadata(representationId)
                                .semanticData(AggregateReference.to(representationMetadataSnapshot.getRepresentationMetadataSemanticDataId()))
                                .label(representationMetadataSnapshot.getRepresentationMetadataLabel())
                                .kind(representationMetadataSnapshot.getRepresentationMetadataKind())
                                .documentation(representationMetadataSnapshot.getRepresentationMetadataDocumentation())
                                .iconURLs(representationIconURLs)
                                .descriptionId(representationMetadataSnapshot.getRepresentationMetadataDescriptionId())
                                .targetObjectId(representationMetadataSnapshot.getRepresentationMetadataTargetObjectId())
                                .build(cause);

                        // Metadata is created before content, and the content is written with the
                        // snapshot's last performed migration and migration version unchanged.
                        this.representationMetadataCreationService.create(representationMetadata);
                        this.representationContentCreationService.create(cause, representationId, contentSnapshot.getRepresentationContentContent(),
                                contentSnapshot.getRepresentationContentLastMigrationPerformed(), contentSnapshot.getRepresentationContentMigrationVersion());
                    });
        }
    }

}
