/*
 * Spring Data repository for per-commit resource states keyed by ResourceStateID. Besides CRUD, it
 * finds the latest states on a branch (optionally limited to some URIs) and the states written by
 * one commit. It also tells whether a commit touches a URI for a given kind code. Branch deletion
 * uses its bulk delete by branch.
 */
package fr.brarivan.perseus.server.versioning.repositories;

import fr.brarivan.perseus.server.versioning.CommitID;
import fr.brarivan.perseus.server.versioning.IResourceState;
import fr.brarivan.perseus.server.versioning.ResourceStateID;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.data.repository.ListCrudRepository;

/**
 * Interface for accessing {@link IResourceState} objects
 *
 */
public interface IResourceStateRepository extends ListCrudRepository<IResourceState, ResourceStateID> {
	
	List<IResourceState> findLatestByBranch(UUID branchId);
	
	List<IResourceState> findLatestByBranch(UUID branchId, Collection<String> uris);
	
	List<IResourceState> findByCommitId(CommitID commitId);
	
	void deleteAllByBranchId(UUID branchId);
	
	boolean commitImpactsResource(String uri, char kind, CommitID commitId);
}
