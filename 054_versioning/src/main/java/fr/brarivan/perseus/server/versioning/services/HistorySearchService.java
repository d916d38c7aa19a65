package fr.brarivan.perseus.server.versioning.services;

import fr.brarivan.perseus.server.versioning.IHistory;
import fr.brarivan.perseus.server.versioning.api.IHistorySearchService;
import fr.brarivan.perseus.server.versioning.repositories.IBranchRepository;
import fr.brarivan.perseus.server.versioning.repositories.IHistoryRepository;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;

@Service
public class HistorySearchService implements IHistorySearchService {

	private final IHistoryRepository historyRepository;

	private final IBranchRepository branchRepository;

	public HistorySearchService(IHistoryRepository historyRepository, IBranchRepository branchRepository) {
		this.historyRepository = Objects.requireNonNull(historyRepository);
		this.branchRepository = Objects.requireNonNull(branchRepository);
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

}
