/*
 * Read-only lookups of baselines by id, by history and by branch. Each one is passed straight to
 * the baseline repository, with no access check or filtering of its own.
 */
package fr.brarivan.perseus.server.versioning.services;

import fr.brarivan.perseus.server.versioning.IBaseline;
import fr.brarivan.perseus.server.versioning.api.IBaselineSearchService;
import fr.brarivan.perseus.server.versioning.repositories.IBaselineRepository;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Service;

@Service
public class BaselineSearchService implements IBaselineSearchService {

	private final IBaselineRepository baselineRepository;
	
	public BaselineSearchService(IBaselineRepository baselineRepository) {
		this.baselineRepository = Objects.requireNonNull(baselineRepository);
	}
	
	@Override
	public Optional<IBaseline> getBaseline(UUID id) {
		// Returns an empty Optional when no baseline has this id.
		return this.baselineRepository.findById(id);
	}
	
	@Override
	public List<IBaseline> getAllBaselinesByHistoryId(UUID historyId) {
		// The list can be empty and is not filtered by the current user's access here.
		return this.baselineRepository.findByHistoryId(historyId);
	}

	@Override
	public List<IBaseline> getAllBaselinesByBranchId(UUID historyId) {
		return this.baselineRepository.findAllByBranchId(historyId);
	}
}
