/*
 * Resolves a stored history from its own id, a branch id, a baseline id or a project id, reading
 * only and never writing. Branch and baseline lookups first load that record from its repository,
 * then fetch the history by the history id it carries. Each method is limited by Spring method
 * security to authenticated callers.
 */
package fr.brarivan.perseus.server.versioning.services;

import fr.brarivan.perseus.server.versioning.IHistory;
import fr.brarivan.perseus.server.versioning.api.IHistorySearchService;
import fr.brarivan.perseus.server.versioning.repositories.IBaselineRepository;
import fr.brarivan.perseus.server.versioning.repositories.IBranchRepository;
import fr.brarivan.perseus.server.versioning.repositories.IHistoryRepository;

import java.util.Objects;
import java.util.Comparator;
import java.util.Optional;
import java.util.UUID;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;

@Service
public class HistorySearchService implements IHistorySearchService {

	private final IHistoryRepository historyRepository;

	private final IBranchRepository branchRepository;

	private final IBaselineRepository baselineRepository;

	public HistorySearchService(IHistoryRepository historyRepository, IBranchRepository branchRepository,
			IBaselineRepository baselineRepository) {
		// A missing repository fails construction at once with a NullPointerException, so the
		// lookup methods never need null checks.
		this.historyRepository = Objects.requireNonNull(historyRepository);
		this.branchRepository = Objects.requireNonNull(branchRepository);
		this.baselineRepository = Objects.requireNonNull(baselineRepository);
	}

	@PreAuthorize("isAuthenticated()")
	@Override
	public Optional<IHistory> findHistory(UUID historyId) {
		// Only requires an authenticated caller; the repository lookup itself is not filtered by
		// who asks.
		return historyRepository.findById(historyId);
	}

	@PreAuthorize("isAuthenticated()")
	@Override
	public Optional<? extends IHistory> findHistoryByBranchId(UUID branchId) {
		// An unknown branch and a branch whose history is missing both yield an empty result
		// rather than an error.
		return this.branchRepository.findById(branchId)
				.flatMap(branch -> this.historyRepository.findById(branch.getHistoryId()));
	}

	@PreAuthorize("isAuthenticated()")
	@Override
	public Optional<? extends IHistory> findHistoryByProjectId(String projectId) {
		// A project can map to several histories, and the one with the greatest format wins; null
		// formats sort lowest, so formats null, 1 and 2 yield the history with 2, while no
		// histories yields empty.
		return this.historyRepository.findByProjectId(projectId).stream()
				.max(Comparator.comparing(IHistory::getFormat, Comparator.nullsFirst(Comparator.naturalOrder())));
	}

	@PreAuthorize("isAuthenticated()")
	@Override
	public Optional<? extends IHistory> findHistoryByBaselineId(UUID baselineId) {
		// As with branches, an unknown baseline or a missing history both give an empty result.
		return this.baselineRepository.findById(baselineId)
				.flatMap(baseline -> this.historyRepository.findById(baseline.getHistoryId()));
	}

}
