/*
 * Resolves Project.baselines to the baselines taken on the branch named by the branchId argument.
 * It finds the history that owns that branch and keeps it only if it belongs to the source
 * project. It then fetches every baseline of that history and keeps those whose commit lies on the
 * requested branch, converting each to a BaselineDTO. A branch with no history, or one from
 * another project, gives an empty list.
 */
package fr.brarivan.perseus.server.app.controllers;

import fr.brarivan.perseus.server.services.api.dto.versioning.BaselineDTO;
import fr.brarivan.perseus.server.util.ModelEntityToDTO;
import fr.brarivan.perseus.server.versioning.api.IBaselineSearchService;
import fr.brarivan.perseus.server.versioning.api.IHistorySearchService;

import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.web.application.project.dto.ProjectDTO;

/**
 * Returns the list of baselines of the branch whose ID is given. Query field {@code baselines} on type {@code Project}.
 */
@QueryDataFetcher(type = "Project", field = "baselines")
public class ProjectBaselinesDataFetcher implements IDataFetcherWithFieldCoordinates<List<BaselineDTO>> {

	private static final String BRANCH_ID_ARGUMENT = "branchId";
	
	private final IBaselineSearchService baselineSearchService;
	private final IHistorySearchService historySearchService;
	private final ModelEntityToDTO entityToDTO;
	
	public ProjectBaselinesDataFetcher(IBaselineSearchService baselineSearchService, IHistorySearchService historySearchService, ModelEntityToDTO entityToDTO) {
		this.baselineSearchService = Objects.requireNonNull(baselineSearchService);
		this.historySearchService = Objects.requireNonNull(historySearchService);
		this.entityToDTO = Objects.requireNonNull(entityToDTO);
	}

	@Override
	public List<BaselineDTO> get(DataFetchingEnvironment environment) throws Exception {
		ProjectDTO project = environment.getSource();
		String branchId = environment.getArgument(BRANCH_ID_ARGUMENT);
		
		// The branch filter is needed because the history holds baselines of all its branches; for
		// example, baselines on branches A and B with branchId A return only the A ones. A
		// malformed branchId throws IllegalArgumentException.
		return historySearchService.findHistoryByBranchId(UUID.fromString(branchId))
			.filter(history -> project.id().equals(history.getProjectId()))
			.map(history -> baselineSearchService.getAllBaselinesByHistoryId(history.getId())
							.stream()
							.filter(baseline -> baseline.getCommitId().getBranchId().equals(UUID.fromString(branchId)))
							.toList())
			.orElse(List.of())
			.stream()
			.map(entityToDTO::convert)
			.toList();
	}

}
