/*
 * Declares two ways to remove project metadata snapshots: one by its UUID, or every one for a
 * project given as an AggregateReference with a String id. Each reports its outcome as an IResult
 * without a value.
 */
package fr.brarivan.ocp.domain.boundedcontexts.history.services.api;

import org.eclipse.sirius.web.domain.boundedcontexts.project.Project;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.IResult;

public interface IProjectMetadataSnapshotDeletionService {

	IResult<Void> deleteProjectMetadataSnapshot(ICause cause, UUID id);

	IResult<Void> deleteProjectMetadataSnapshotByProject(ICause cause, AggregateReference<Project, String> project);
}
