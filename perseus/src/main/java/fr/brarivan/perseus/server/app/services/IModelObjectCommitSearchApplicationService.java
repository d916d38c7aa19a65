package fr.brarivan.perseus.server.app.services;

import fr.brarivan.perseus.server.services.api.modelobject.IModelObjectID;
import fr.brarivan.perseus.server.versioning.ICommit;
import fr.brarivan.perseus.server.versioning.IHistory;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Lists the commits of a branch that changed a model object.
 */
public interface IModelObjectCommitSearchApplicationService {

	/**
	 * @param maxVersion
	 *            when present, only the commits before this version
	 * @param limit
	 *            the maximum number of commits returned
	 * @return the commits, newest first; empty when the branch is not in the history
	 */
	List<ICommit> getModelObjectCommits(IHistory history, UUID branchId, IModelObjectID modelObjectId, Optional<Integer> maxVersion, int limit);

}
