/*
 * Brings existing representations back to their snapshot state during a restore. For every
 * snapshot whose representation id is in the current set, the label or the content is overwritten
 * with the snapshot value. Snapshots of representations that do not currently exist are ignored
 * here. Only label updates produce change descriptions, and content updates are written without
 * one.
 */
package fr.brarivan.ocp.application.history.services;

import fr.brarivan.ocp.application.history.services.api.IRepresentationRestorationUpdateService;
import fr.brarivan.ocp.domain.boundedcontexts.history.RepresentationContentSnapshot;
import fr.brarivan.ocp.domain.boundedcontexts.history.RepresentationMetadataSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.eclipse.sirius.components.collaborative.api.ChangeDescription;
import org.eclipse.sirius.components.collaborative.dto.RenameRepresentationInput;
import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.services.api.IRepresentationContentUpdateService;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.services.api.IRepresentationMetadataUpdateService;
import org.springframework.stereotype.Service;

/**
 * This implementation of {@link IRepresentationRestorationUpdateService} is tailored for the
 * restoration feature requirements.
 *
 */
@Service
public class RepresentationRestorationUpdateService implements IRepresentationRestorationUpdateService {

    private final IRepresentationMetadataUpdateService representationMetadataUpdateService;

    private final IRepresentationContentUpdateService representationContentUpdateService;

    public RepresentationRestorationUpdateService(IRepresentationMetadataUpdateService representationMetadataUpdateService,
            IRepresentationContentUpdateService representationContentUpdateService) {
        this.representationMetadataUpdateService = Objects.requireNonNull(representationMetadataUpdateService);
        this.representationContentUpdateService = Objects.requireNonNull(representationContentUpdateService);
    }

    @Override
    public List<ChangeDescription> updateRepresentations(ICause cause, Set<UUID> currentRepresentationIds, List<RepresentationMetadataSnapshot> metadataSnapshotsToRestore,
            List<RepresentationContentSnapshot> contentSnapshotsToRestore) {

        List<ChangeDescription> changes = new ArrayList<>();
        // Only the label is restored from a metadata snapshot, and other metadata such as
        // documentation or icon URLs is left unchanged.
        for (RepresentationMetadataSnapshot representationMetadataSnapshot : metadataSnapshotsToRestore) {
            UUID representationMetadataId = representationMetadataSnapshot.getRepresentationMetadataId();
            if (currentRepresentationIds.contains(representationMetadataId)) {
                this.representationMetadataUpdateService.updateLabel(cause, representationMetadataId, representationMetadataSnapshot.getRepresentationMetadataLabel());

                // A rename input is built for every matching snapshot, even when its label equals
                // the current one, so each one yields a REPRESENTATION_RENAMING change keyed by
                // the representation id. The project id comes from the snapshot, and the input id
                // is random.
                RenameRepresentationInput input = new RenameRepresentationInput(UUID.randomUUID(), representationMetadataSnapshot.getProjectId().toString(),
                        representationMetadataId.toString(), representationMetadataSnapshot.getRepresentationMetadataLabel());
                changes.add(new ChangeDescription("REPRESENTATION_RENAMING", representationMetadataId.toString(), input));
            }
        }

        // Content is replaced by id in a separate pass, whether or not a metadata snapshot for the
        // same id was present.
        for (RepresentationContentSnapshot representationContentSnapshot : contentSnapshotsToRestore) {
            UUID representationContentId = representationContentSnapshot.getRepresentationContentId();
            if (currentRepresentationIds.contains(representationContentId)) {
                this.representationContentUpdateService.updateContentByRepresentationId(cause, representationContentId, representationContentSnapshot.getRepresentationContentContent());
            }
        }
        // The returned list holds only rename changes, in the order of the metadata snapshots.
        return changes;
    }

}
