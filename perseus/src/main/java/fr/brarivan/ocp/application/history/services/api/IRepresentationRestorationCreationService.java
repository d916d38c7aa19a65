/*
 * Creates representations from snapshot lists while a revision is being restored, given the
 * current representation metadata alongside the metadata and content snapshots to restore; unlike
 * the update service, it returns nothing.
 */
package fr.brarivan.ocp.application.history.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.history.RepresentationContentSnapshot;
import fr.brarivan.ocp.domain.boundedcontexts.history.RepresentationMetadataSnapshot;

import java.util.List;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.RepresentationMetadata;

/**
 * Creates missing representations during a restoration on project revision.
 *
 */
public interface IRepresentationRestorationCreationService {

    void createMissingRepresentations(
            ICause cause,
            List<RepresentationMetadata> currentRepresentationMetadatas,
            List<RepresentationMetadataSnapshot> representationMetadataSnapshotsToRestore,
            List<RepresentationContentSnapshot> representationContentSnapshotsToRestore
    );
}
