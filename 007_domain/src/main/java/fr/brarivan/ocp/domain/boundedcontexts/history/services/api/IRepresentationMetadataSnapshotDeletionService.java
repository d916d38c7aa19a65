package fr.brarivan.ocp.domain.boundedcontexts.history.services.api;

import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.IResult;

/**
 * Removes one representation metadata snapshot, identified by its id.
 */
public interface IRepresentationMetadataSnapshotDeletionService {

	IResult<Void> deleteRepresentationMetadataSnapshot(ICause cause, UUID id);
	
}
