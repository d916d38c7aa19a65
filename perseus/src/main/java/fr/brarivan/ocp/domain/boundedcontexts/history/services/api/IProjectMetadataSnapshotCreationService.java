/*
 * Declares how a snapshot of a project's metadata is taken at a given instant, with the created
 * snapshot or a failure reported through IResult.
 */
package fr.brarivan.ocp.domain.boundedcontexts.history.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.history.ProjectMetadataSnapshot;

import java.time.Instant;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.boundedcontexts.project.Project;
import org.eclipse.sirius.web.domain.services.IResult;

public interface IProjectMetadataSnapshotCreationService {

	IResult<ProjectMetadataSnapshot> createProjectMetadataSnapshot(ICause cause, Instant timestamp,
			Project project);

}
