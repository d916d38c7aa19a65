/*
 * Query interface, not a Spring Data repository, that returns full resource states. It can return
 * them as of a maximum commit (by a URI list or by a LIKE pattern whose escape character the
 * caller supplies), as changed by one commit, or as the latest non-deleted state per URI on a
 * branch.
 */
package fr.brarivan.perseus.server.versioning.repositories;

import fr.brarivan.perseus.server.versioning.CommitID;
import fr.brarivan.perseus.server.versioning.IFullResourceState;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

public interface IFullResourceStateRepository {

	List<? extends IFullResourceState> findByMaxCommitIdAndUriPatternLike(CommitID maxCommitId, String uriPattern, char escapeChar);
	
	List<? extends IFullResourceState> findByMaxCommitIdAndUri(CommitID maxCommitId, List<String> uris);

	List<? extends IFullResourceState> findModifiedByCommitId(CommitID commitId);

	List<? extends IFullResourceState> findLatestNonDeletedByBranch(UUID branchId, Collection<String> uris);
}
