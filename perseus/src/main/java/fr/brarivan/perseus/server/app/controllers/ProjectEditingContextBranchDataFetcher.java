/*
 * Resolves Project.editingContextBranch to the branch an editing context works on, within the
 * source project's history. It looks up the editing context by the editingContextId argument and
 * the history by project id. An editing context built on a commit maps to that commit's branch,
 * and any other editing context maps to the first branch titled Master. If either lookup fails, or
 * no branch matches, the result is null.
 */
package fr.brarivan.perseus.server.app.controllers;

import fr.brarivan.perseus.server.app.data.CommitEditingContext;
import fr.brarivan.perseus.server.versioning.IBranch;
import fr.brarivan.perseus.server.versioning.IHistory;
import fr.brarivan.perseus.server.versioning.api.IBranchSearchService;
import fr.brarivan.perseus.server.versioning.api.IHistorySearchService;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;
import java.util.Optional;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.core.api.IEditingContext;
import org.eclipse.sirius.components.core.api.IEditingContextSearchService;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.web.application.project.dto.ProjectDTO;

/**
 * Given an editing context with its ID, returns the branch related to this editing context. Query field
 * {@code editingContextBranch} on type {@code Project}.
 */
@QueryDataFetcher(type = "Project", field = "editingContextBranch")
public class ProjectEditingContextBranchDataFetcher implements IDataFetcherWithFieldCoordinates<IBranch> {
	
	private static final String EDITING_CONTEXT_ID_ARGUMENT = "editingContextId";

	private final IHistorySearchService historySearchService;
	private final IBranchSearchService branchSearchService;
    private final IEditingContextSearchService editingContextSearchService;
	
	public ProjectEditingContextBranchDataFetcher(IHistorySearchService historySearchService, IBranchSearchService branchSearchService, IEditingContextSearchService editingContextSearchService) {
		this.historySearchService = Objects.requireNonNull(historySearchService);
		this.branchSearchService = Objects.requireNonNull(branchSearchService);
		this.editingContextSearchService = Objects.requireNonNull(editingContextSearchService);
	}

	@Override
	public IBranch get(DataFetchingEnvironment environment) throws Exception {
		ProjectDTO project = environment.getSource();
		String projectId = project.id();

		String editingContextId = environment.getArgument(EDITING_CONTEXT_ID_ARGUMENT);
		Optional<IEditingContext> optEditingContext = editingContextSearchService.findById(editingContextId);
		// The history is found by project id, so the branch is always searched in the source
		// project's history.
		Optional<? extends IHistory> optHistory = historySearchService.findHistoryByProjectId(projectId);
		
		IBranch branch = null;
		if (optEditingContext.isPresent() && optHistory.isPresent()) {
			// Only a CommitEditingContext carries a commit, and its commit id holds the branch id
			// to search for; an id with no branch in this history gives null.
			if (optEditingContext.get() instanceof CommitEditingContext commitEditingContext) {
				branch = branchSearchService.findBranch(optHistory.get(), commitEditingContext.getCommit().getId().getBranchId()).orElse(null);
			} else {
				// Any other editing context is treated as being on the branch titled Master; if
				// several branches share that title, the first one returned wins.
				branch = branchSearchService.findBranchesByTitle(optHistory.get(), "Master").stream().findFirst().orElse(null);
			}
		}
			
		return branch;
	}

}
