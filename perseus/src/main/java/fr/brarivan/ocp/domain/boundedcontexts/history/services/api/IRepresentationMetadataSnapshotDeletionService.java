/*
 * Declares deleting representation metadata snapshots either by snapshot UUID or by project
 * reference.
 */
package fr.brarivan.ocp.domain.boundedcontexts.history.services.api;

import org.eclipse.sirius.web.domain.boundedcontexts.project.Project;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.IResult;

/**
 * Removes one representation metadata snapshot, identified by its id.
 */
public interface IRepresentationMetadataSnapshotDeletionService {

	/**
	 * Success or failure is reported through the returned IResult<Void>.
	 */
	IResult<Void> deleteRepresentationMetadataSnapshot(ICause cause, UUID id);

	/**
	 * The project key is a String, while snapshots use UUID.
	 */
	IResult<Void> deleteRepresentationMetadataSnapshotByProject(ICause cause, AggregateReference<Project, String> project);
}
