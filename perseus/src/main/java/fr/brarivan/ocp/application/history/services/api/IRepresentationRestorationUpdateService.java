/*
 * Counterpart of the creation service for representations that already exist: the caller names
 * them by id and supplies the metadata and content snapshots to restore from, and gets back change
 * descriptions.
 */
package fr.brarivan.ocp.application.history.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.history.RepresentationContentSnapshot;
import fr.brarivan.ocp.domain.boundedcontexts.history.RepresentationMetadataSnapshot;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.eclipse.sirius.components.collaborative.api.ChangeDescription;
import org.eclipse.sirius.components.events.ICause;

/**
 * Updates existing representations during a restoration on project revision.
 *
 */
public interface IRepresentationRestorationUpdateService {

    /**
     * Ids arrive as a Set, so each representation is named at most once.
     */
    List<ChangeDescription> updateRepresentations(
            ICause cause,
            Set<UUID> representationIdsToUpdate,
            List<RepresentationMetadataSnapshot> metadataSnapshotsToRestore,
            List<RepresentationContentSnapshot> contentSnapshotsToRestore
    );
}
