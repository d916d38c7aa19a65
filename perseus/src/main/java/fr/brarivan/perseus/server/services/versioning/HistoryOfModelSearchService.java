/*
 * Looks up the versioning history of a model for an authenticated caller who has READ access to
 * the project. It finds the model's history link by model id and loads the linked history. That
 * history is returned only when it belongs to the requested project; otherwise the result is
 * empty.
 */
package fr.brarivan.perseus.server.services.versioning;

import fr.brarivan.perseus.server.common.services.api.IProjectAccessLevelService;
import fr.brarivan.perseus.server.repositories.IModelHistoryRepository;
import fr.brarivan.perseus.server.services.api.model.versioning.IHistoryOfModelSearchService;
import fr.brarivan.perseus.server.versioning.IHistory;
import fr.brarivan.perseus.server.versioning.api.IHistorySearchService;

import java.util.Objects;
import java.util.Optional;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;

@Service
public class HistoryOfModelSearchService implements IHistoryOfModelSearchService {

	private final IProjectAccessLevelService projectAccessLevelService;
	private final IHistorySearchService historySearchService;
	private final IModelHistoryRepository modelHistoryRepository;

	public HistoryOfModelSearchService(IProjectAccessLevelService projectAccessLevelService, IHistorySearchService historySearchService, IModelHistoryRepository modelHistoryRepository) {
		this.projectAccessLevelService = Objects.requireNonNull(projectAccessLevelService);
		this.historySearchService = Objects.requireNonNull(historySearchService);
		this.modelHistoryRepository = Objects.requireNonNull(modelHistoryRepository);
	}

	@Override
	@PreAuthorize("isAuthenticated()")
	public Optional<IHistory> findModelHistory(String projectId, long modelId) {
		// The access check runs before any lookup, so no repository or history query happens for a
		// caller without READ access.
		this.projectAccessLevelService.checkAccessLevel(projectId, "READ");
		
		// If the repository returns several links for the model, only the first is used; no link
		// gives an empty result.
		return this.modelHistoryRepository.findByModelId(modelId).stream().findFirst().flatMap(mh -> {
			// A model linked to another project's history yields empty here rather than that
			// history.
			return this.historySearchService.findHistory(mh.getHistoryId()).stream()
					.filter(h -> projectId.equals(h.getProjectId())).findFirst();
		});
	}

}
