/*
 * Declares deleting semantic data snapshots by snapshot UUID or by project reference.
 */
package fr.brarivan.ocp.domain.boundedcontexts.history.services.api;

import org.eclipse.sirius.web.domain.boundedcontexts.project.Project;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.IResult;

/**
 * Removes one semantic data snapshot, identified by its id.
 */
public interface ISemanticDataSnapshotDeletionService {

	/**
	 * The returned IResult holds no value; callers read it for the outcome.
	 */
	IResult<Void> deleteSemanticDataSnapshot(ICause cause, UUID id);

	/**
	 * Takes a String-keyed project reference.
	 */
	IResult<Void> deleteSemanticDataSnapshotByProject(ICause cause, AggregateReference<Project, String> project);
}
