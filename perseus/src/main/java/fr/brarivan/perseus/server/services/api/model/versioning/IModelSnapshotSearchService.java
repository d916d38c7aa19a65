/*
 * Looks up the snapshot of a whole model, identified by project and model id, as recorded in a
 * given commit.
 */
package fr.brarivan.perseus.server.services.api.model.versioning;

import fr.brarivan.perseus.server.services.api.dto.versioning.ModelSnapshot;
import fr.brarivan.perseus.server.services.api.model.IModelID;
import fr.brarivan.perseus.server.versioning.ICommit;

import java.util.Optional;

public interface IModelSnapshotSearchService {

	Optional<ModelSnapshot> findModelSnapshot(IModelID id, ICommit commit);
	
}
