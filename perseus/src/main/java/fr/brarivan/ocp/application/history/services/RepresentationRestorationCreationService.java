/*
 * Recreates representations that a set of snapshots contains but the current project lacks. It
 * keeps the metadata snapshots that are not tombstones and whose representation id is absent from
 * the current metadata. For each one it looks for the content snapshot with the same id. Only when
 * that content exists does it rebuild a RepresentationMetadata from the snapshot fields, create
 * it, and then create the content. A metadata snapshot without matching content is skipped, so no
 * representation is created from metadata alone.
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
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.services.RepresentationCompositeIdProvider;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.services.api.IRepresentationContentCreationService;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.services.api.IRepresentationMetadataCreationService;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;

/**
 * Used to restore missing representations.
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
    public void createMissingRepresentations(ICause cause, List<RepresentationMetadata> currentRepresentationMetadata, List<RepresentationMetadataSnapshot> metadataSnapshotsToRestore,
            List<RepresentationContentSnapshot> contentSnapshotsToRestore) {
        // The ids of the representations that currently exist; each filter check below scans this
        // list linearly.
        List<UUID> existingRepresentationDataIds = currentRepresentationMetadata.stream().map(RepresentationMetadata::getRepresentationMetadataId).toList();
        // create all the representations present in the revision to restore but not present in the current state
        Set<RepresentationMetadataSnapshot> representationsToCreate = metadataSnapshotsToRestore.stream()
                .filter(snapshot -> !snapshot.isTombstone())
                .filter(snapshot -> !existingRepresentationDataIds.contains(snapshot.getRepresentationMetadataId()))
                .collect(Collectors.toSet());
        // The candidates are collected into a Set, so creation order is unspecified and equal
        // snapshots are processed once.
        for (RepresentationMetadataSnapshot representationMetadataSnapshot : representationsToCreate) {

            UUID representationId = representationMetadataSnapshot.getRepresentationMetadataId();
            // Content is matched by content id equal to the metadata's representation id. If
            // several content snapshots match, only the first in list order is used.
            contentSnapshotsToRestore.stream().filter(contentSnapshot -> contentSnapshot.getRepresentationContentId().equals(representationId)).findFirst()
                    .ifPresent(contentSnapshot -> {
                        // Each icon URL string stored in the snapshot is wrapped in a new
                        // RepresentationIconURL.
                        List<RepresentationIconURL> representationIconURLs = representationMetadataSnapshot.getRepresentationMetadataIconUrls().stream()
                                .map(RepresentationIconURLSnapshot::url)
                                .map(RepresentationIconURL::new)
                                .toList();
                        // The composite id combines the snapshot's semantic data id and the
                        // representation id. The rebuilt metadata reuses the snapshot's
                        // representation id instead of a new one.
                        String id = new RepresentationCompositeIdProvider().getId(representationMetadataSnapshot.getRepresentationMetadataSemanticDataId(), representationId);
                        RepresentationMetadata representationMetadata = RepresentationMetadata.newRepresentationMetadata(id)
                                .representationMetadataId(representationId)
                                .semanticData(AggregateReference.to(representationMetadataSnapshot.getRepresentationMetadataSemanticDataId()))
                                .label(representationMetadataSnapshot.getRepresentationMetadataLabel())
                                .kind(representationMetadataSnapshot.getRepresentationMetadataKind())
                                .documentation(representationMetadataSnapshot.getRepresentationMetadataDocumentation())
                                .iconURLs(representationIconURLs)
                                .descriptionId(representationMetadataSnapshot.getRepresentationMetadataDescriptionId())
                                .targetObjectId(representationMetadataSnapshot.getRepresentationMetadataTargetObjectId())
                                .build(cause);
                        // Metadata is created before content; the content below refers to the same
                        // representation through AggregateReference.to(representationId).
                        this.representationMetadataCreationService.create(representationMetadata);

                        // The content is tied to the same semantic data and representation as the
                        // metadata. It keeps the snapshot's last migration performed and migration
                        // version, so it is stored with the migration state it had when captured.
                        this.representationContentCreationService.create(cause,
                                AggregateReference.to(representationMetadataSnapshot.getRepresentationMetadataSemanticDataId()),
                                AggregateReference.to(representationId), contentSnapshot.getRepresentationContentContent(),
                                contentSnapshot.getRepresentationContentLastMigrationPerformed(), contentSnapshot.getRepresentationContentMigrationVersion());
                    });
        }
    }
}
