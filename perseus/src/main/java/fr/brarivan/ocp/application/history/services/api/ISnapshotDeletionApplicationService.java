/*
 * Deletes single history snapshots, with one method for each snapshot kind: project metadata,
 * semantic data, representation metadata and representation content. Each call takes a cause and
 * reports success or failure through a valueless IResult; there is no combined call, so clearing
 * every snapshot of a revision needs one call per snapshot.
 */
package fr.brarivan.ocp.application.history.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.history.ProjectMetadataSnapshot;
import fr.brarivan.ocp.domain.boundedcontexts.history.RepresentationContentSnapshot;
import fr.brarivan.ocp.domain.boundedcontexts.history.RepresentationMetadataSnapshot;
import fr.brarivan.ocp.domain.boundedcontexts.history.SemanticDataSnapshot;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.IResult;

public interface ISnapshotDeletionApplicationService {

    IResult<Void> deleteProjectMetadataSnapshot(ICause cause, ProjectMetadataSnapshot projectMetadataSnapshot);

    IResult<Void> deleteSemanticDataSnapshot(ICause cause, SemanticDataSnapshot semanticDataSnapshot);

    IResult<Void> deleteRepresentationMetadataSnapshot(ICause cause, RepresentationMetadataSnapshot representationMetadataSnapshot);

    IResult<Void> deleteRepresentationContentSnapshot(ICause cause, RepresentationContentSnapshot representationContentSnapshot);
}
