/*
 * Resolves a branch in a history, then asks the commit search for the commits that touched either
 * a whole model or one object of it. Both lookups share the same branch step. When the branch id
 * is not found in the history, both return an empty list, so callers cannot tell an unknown branch
 * from a branch with no matching commits.
 */
package fr.brarivan.perseus.server.app.services;

import fr.brarivan.perseus.server.services.api.modelobject.IModelObjectID;
import fr.brarivan.perseus.server.versioning.ICommit;
import fr.brarivan.perseus.server.versioning.IHistory;
import fr.brarivan.perseus.server.versioning.api.IBranchSearchService;
import fr.brarivan.perseus.server.versioning.api.ICommitSearchService;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Service;

/**
 * Finds the branch in the history, then the commits of that branch which changed the model or the model object.
 */
@Service
public class ModelCommitSearchApplicationService implements IModelCommitSearchApplicationService, IModelObjectCommitSearchApplicationService {

	private final IBranchSearchService branchSearchService;

	private final ICommitSearchService commitSearchService;

	public ModelCommitSearchApplicationService(IBranchSearchService branchSearchService, ICommitSearchService commitSearchService) {
		this.branchSearchService = Objects.requireNonNull(branchSearchService);
		this.commitSearchService = Objects.requireNonNull(commitSearchService);
	}

	@Override
	public List<ICommit> getModelCommits(IHistory history, UUID branchId, long modelId, Optional<Integer> maxVersion, int limit) {
		// maxVersion and limit are passed through unchanged; the commit search decides what they
		// mean.
		return this.branchSearchService.findBranch(history, branchId)
				.map(branch -> this.commitSearchService.getCommits(branch, modelId, maxVersion, limit))
				.orElse(List.of());
	}

	@Override
	public List<ICommit> getModelObjectCommits(IHistory history, UUID branchId, IModelObjectID modelObjectId, Optional<Integer> maxVersion,
			int limit) {
		// The object id is split into its model id and its object id, which selects the commit
		// search overload that takes five arguments.
		return this.branchSearchService.findBranch(history, branchId)
				.map(branch -> this.commitSearchService.getCommits(branch, modelObjectId.getModelId(), modelObjectId.getObjectId(), maxVersion, limit))
				.orElse(List.of());
	}

}
