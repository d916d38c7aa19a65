/*
 * Branch lookups within one history, each preceded by a READ access check on the history's
 * project. A branch found by id is returned only if it belongs to the given history. Title lookups
 * are scoped to the history in the query itself, and paging returns no branches.
 */
package fr.brarivan.perseus.server.versioning.services;

import fr.brarivan.perseus.server.common.services.api.IProjectAccessLevelService;
import fr.brarivan.perseus.server.versioning.IBranch;
import fr.brarivan.perseus.server.versioning.IHistory;
import fr.brarivan.perseus.server.versioning.api.IBranchFilter;
import fr.brarivan.perseus.server.versioning.api.IBranchSearchService;
import fr.brarivan.perseus.server.versioning.repositories.IBranchRepository;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;

@Service
public class BranchSearchService implements IBranchSearchService {
	
	private final IBranchRepository branchRepository;

	/**
	 * Not final, unlike the repository field, though only the constructor assigns it.
	 */
	private IProjectAccessLevelService projectAccessLevelService;
	
	public BranchSearchService(IBranchRepository branchRepository, IProjectAccessLevelService projectAccessLevelService) {
		this.branchRepository = Objects.requireNonNull(branchRepository);
		this.projectAccessLevelService = Objects.requireNonNull(projectAccessLevelService);
	}

	@Override
	@PreAuthorize("isAuthenticated()")
	public Optional<IBranch> findBranch(IHistory history, UUID branchId) {
		this.projectAccessLevelService.checkAccessLevel(history.getProjectId(), "READ");
		// A branch id from another history gives an empty Optional, the same as an unknown id.
		// With history H1 and a branch stored under H2, nothing is returned.
		return this.branchRepository.findById(branchId)
				.filter(b -> history.getId().equals(b.getHistoryId()));
	}

	@Override
	@PreAuthorize("isAuthenticated()")
	public List<IBranch> findBranchesByTitle(IHistory history, String name) {
		this.projectAccessLevelService.checkAccessLevel(history.getProjectId(), "READ");
		// The result is a list, empty when no branch in this history has the title.
		return this.branchRepository.findByTitleAndHistoryId(name, history.getId());
	}

	@Override
	@PreAuthorize("isAuthenticated()")
	public Page<IBranch> getBranches(IHistory history, IBranchFilter filter, Pageable pageable) {
		// Filtering is not implemented: always returns an empty page
		this.projectAccessLevelService.checkAccessLevel(history.getProjectId(), "READ");
		// The given pageable is kept in the empty page, so callers still see the requested page
		// size.
		return Page.empty(pageable);
	}
}
