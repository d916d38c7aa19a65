/*
 * Brings representations that still exist back to the state held in a set of snapshots. For each
 * metadata snapshot whose id is in currentRepresentationIds it rewrites only the label and records
 * a REPRESENTATION_RENAMING ChangeDescription. For each content snapshot whose id is current it
 * replaces the content, resolving the semantic data from the project's editing context id. The
 * returned list holds only the rename changes; content updates add nothing to it.
 */
package fr.brarivan.ocp.application.history.services;

import fr.brarivan.ocp.application.history.services.api.IRepresentationRestorationUpdateService;
import fr.brarivan.ocp.domain.boundedcontexts.history.RepresentationContentSnapshot;
import fr.brarivan.ocp.domain.boundedcontexts.history.RepresentationMetadataSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.eclipse.sirius.components.collaborative.api.ChangeDescription;
import org.eclipse.sirius.components.collaborative.dto.RenameRepresentationInput;
import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.application.UUIDParser;
import org.eclipse.sirius.web.application.project.services.api.IProjectEditingContextApplicationService;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.services.api.IRepresentationContentUpdateService;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.services.api.IRepresentationMetadataUpdateService;
import org.eclipse.sirius.web.domain.boundedcontexts.semanticdata.SemanticData;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;

/**
 * Used to update existing representations.
 */
@Service
public class RepresentationRestorationUpdateService implements IRepresentationRestorationUpdateService {

    private final IRepresentationMetadataUpdateService representationMetadataUpdateService;

    private final IRepresentationContentUpdateService representationContentUpdateService;

    private final IProjectEditingContextApplicationService projectEditingContextApplicationService;

    public RepresentationRestorationUpdateService(IRepresentationMetadataUpdateService representationMetadataUpdateService,
            IRepresentationContentUpdateService representationContentUpdateService, IProjectEditingContextApplicationService projectEditingContextApplicationService) {
        this.representationMetadataUpdateService = Objects.requireNonNull(representationMetadataUpdateService);
        this.representationContentUpdateService = Objects.requireNonNull(representationContentUpdateService);
        this.projectEditingContextApplicationService = Objects.requireNonNull(projectEditingContextApplicationService);
    }

    @Override
    public List<ChangeDescription> updateRepresentations(ICause cause, Set<UUID> currentRepresentationIds, List<RepresentationMetadataSnapshot> metadataSnapshotsToRestore,
            List<RepresentationContentSnapshot> contentSnapshotsToRestore) {
        List<ChangeDescription> changes = new ArrayList<>();
        for (RepresentationMetadataSnapshot representationMetadataSnapshot : metadataSnapshotsToRestore) {
            UUID representationMetadataId = representationMetadataSnapshot.getRepresentationMetadataId();
            // Snapshots of representations outside currentRepresentationIds are ignored here. Of
            // the metadata fields, only the label is written back.
            if (currentRepresentationIds.contains(representationMetadataId)) {
                this.representationMetadataUpdateService.updateLabel(
                        cause,
                        AggregateReference.to(representationMetadataSnapshot.getRepresentationMetadataSemanticDataId()),
                        representationMetadataId,
                        representationMetadataSnapshot.getRepresentationMetadataLabel());

                // Describe the renaming as if it had been requested by the end-user
                RenameRepresentationInput input = new RenameRepresentationInput(UUID.randomUUID(),
                        representationMetadataSnapshot.getProjectId(),
                        representationMetadataId.toString(),
                        representationMetadataSnapshot.getRepresentationMetadataLabel());
                // One change is recorded per renamed representation, keyed by its id as a string
                // and carrying the rename input, which has a freshly generated input id.
                changes.add(new ChangeDescription("REPRESENTATION_RENAMING", representationMetadataId.toString(), input));
            }
        }

        for (RepresentationContentSnapshot representationContentSnapshot : contentSnapshotsToRestore) {
            UUID representationContentId = representationContentSnapshot.getRepresentationContentId();

            // The editing context is resolved for each content snapshot from the snapshot's
            // project id, with null as the second argument. If no id is returned or the parser
            // yields no UUID, the reference stays empty and this snapshot's content is skipped.
            Optional<String> optionalEditingContextId = this.projectEditingContextApplicationService.getEditingContextId(representationContentSnapshot.getProjectId(), null);
            UUIDParser parser = new UUIDParser();
            Optional<AggregateReference<SemanticData, UUID>> optionalSemanticDataAggregateReference = optionalEditingContextId
                    .flatMap(parser::parse)
                    .map(AggregateReference::to);

            // Only the content of representations still present in the current state is restored
            if (currentRepresentationIds.contains(representationContentId) && optionalSemanticDataAggregateReference.isPresent()) {
                // The semantic data reference comes from the editing context rather than from the
                // snapshot. Only the content is passed; the migration fields in the snapshot are
                // not used here.
                this.representationContentUpdateService.updateContentByRepresentationId(
                        cause,
                        optionalSemanticDataAggregateReference.get(),
                        AggregateReference.to(representationContentId),
                        representationContentSnapshot.getRepresentationContentContent());
            }
        }

        // The changes are returned in the order of the metadata snapshots that matched.
        return changes;
    }
}
