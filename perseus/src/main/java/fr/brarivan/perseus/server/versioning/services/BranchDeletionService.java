/*
 * Removes a branch together with what is stored under it. Baselines, resource states and commits
 * are bulk-deleted by branch id, and then the branch itself is deleted. The method carries no
 * @Transactional of its own, so the four deletes share a transaction only when the caller provides
 * one.
 */
package fr.brarivan.perseus.server.versioning.services;

import fr.brarivan.perseus.server.versioning.api.IBranchDeletionService;
import fr.brarivan.perseus.server.versioning.repositories.IBaselineRepository;
import fr.brarivan.perseus.server.versioning.repositories.IBranchRepository;
import fr.brarivan.perseus.server.versioning.repositories.ICommitRepository;
import fr.brarivan.perseus.server.versioning.repositories.IResourceStateRepository;

import java.util.Objects;
import java.util.UUID;

import org.springframework.stereotype.Service;

@Service
public class BranchDeletionService implements IBranchDeletionService {

	private final IBranchRepository branchRepository;
	
	private final IBaselineRepository baselineRepository;
	
	private final ICommitRepository commitRepository;

	private final IResourceStateRepository resourceStateRepository;

	public BranchDeletionService(IBranchRepository branchRepository, IBaselineRepository baselineRepository, ICommitRepository commitRepository, IResourceStateRepository resourceStateRepository) {
		this.branchRepository = Objects.requireNonNull(branchRepository);
		this.baselineRepository = Objects.requireNonNull(baselineRepository);
		this.commitRepository = Objects.requireNonNull(commitRepository);
		this.resourceStateRepository = Objects.requireNonNull(resourceStateRepository);
	}

	@Override
	public void deleteBranch(UUID branchId) {
		
		// Delete all references first
		this.baselineRepository.deleteAllByBranchId(branchId);
		// Resource states are removed before the commits, whose CommitID names their branch, and
		// both are removed before the branch.
		this.resourceStateRepository.deleteAllByBranchId(branchId);
		this.commitRepository.deleteAllByBranchId(branchId);
		
		// Delete the branch last
		this.branchRepository.deleteById(branchId);
	}
}
