/*
 * Repository for commits keyed by a CommitID, with queries scoped to one branch. It gives the
 * highest version number, lists of commits after an optional version with a limit (optionally
 * filtered by a string), and per-model commit lists capped by an optional maximum version.
 */
package fr.brarivan.perseus.server.versioning.repositories;

import fr.brarivan.perseus.server.versioning.CommitID;
import fr.brarivan.perseus.server.versioning.ICommit;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.repository.ListCrudRepository;

/**
 * Interface for accessing {@link ICommit} objects
 *
 */
public interface ICommitRepository extends ListCrudRepository<ICommit, CommitID> {

	int getMaxCommitVersion(UUID branchId);
	
	List<ICommit> getCommits(UUID branchId, Optional<Integer> afterVersion, int limit);

	List<ICommit> getCommits(UUID branchId, String filter, Optional<Integer> afterVersion, int limit);
	
	void deleteAllByBranchId(UUID branchId);
	List<ICommit> getBranchCommits(UUID branchId, long modelId, Optional<Integer> maxVersion, int limit);

	List<ICommit> getBranchCommits(UUID branchId, long modelId, String objectId, Optional<Integer> maxVersion, int limit);

}
