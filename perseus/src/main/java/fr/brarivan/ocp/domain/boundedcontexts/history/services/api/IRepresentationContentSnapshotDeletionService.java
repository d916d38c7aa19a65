/*
 * Declares deleting representation content snapshots by snapshot UUID or by project reference.
 */
package fr.brarivan.ocp.domain.boundedcontexts.history.services.api;

import org.eclipse.sirius.web.domain.boundedcontexts.project.Project;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.IResult;

/**
 * Removes one representation content snapshot, identified by its id.
 */
public interface IRepresentationContentSnapshotDeletionService {

	/**
	 * The outcome comes back as an IResult carrying no value.
	 */
	IResult<Void> deleteRepresentationContentSnapshot(ICause cause, UUID id);

	/**
	 * Projects are referenced by String id, unlike snapshot UUIDs.
	 */
	IResult<Void> deleteRepresentationContentSnapshotByProject(ICause cause, AggregateReference<Project, String> project);
}
