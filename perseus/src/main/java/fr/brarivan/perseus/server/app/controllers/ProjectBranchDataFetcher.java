/*
 * Resolves Project.branch by loading a branch from the UUID in branchId. It returns the branch
 * only if its history belongs to the source project, and null otherwise. The IBranch entity itself
 * is returned, with no DTO conversion.
 */
package fr.brarivan.perseus.server.app.controllers;

import fr.brarivan.perseus.server.versioning.IBranch;
import fr.brarivan.perseus.server.versioning.api.IHistorySearchService;
import fr.brarivan.perseus.server.versioning.repositories.IBranchRepository;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.web.application.project.dto.ProjectDTO;

/**
 * Returns a branch of the project by its ID. Query field {@code branch} on type {@code Project}.
 */
@QueryDataFetcher(type = "Project", field = "branch")
public class ProjectBranchDataFetcher implements IDataFetcherWithFieldCoordinates<IBranch> {

	private static final String BRANCH_ID_ARGUMENT = "branchId";
	
	private final IBranchRepository branchRepository;
	private final IHistorySearchService historySearchService;
	
	public ProjectBranchDataFetcher(IBranchRepository branchRepository, IHistorySearchService historySearchService) {
		this.branchRepository = Objects.requireNonNull(branchRepository);
		this.historySearchService = Objects.requireNonNull(historySearchService);
	}

	@Override
	public IBranch get(DataFetchingEnvironment environment) throws Exception {
		ProjectDTO project = environment.getSource();
		String branchId = environment.getArgument(BRANCH_ID_ARGUMENT);
		// An unknown id, a missing history and a history of another project all give null, while a
		// malformed or absent id throws instead. The ownership test makes a branch id from another
		// project resolve to null.
		return branchRepository.findById(UUID.fromString(branchId))
				.filter(branch -> historySearchService.findHistory(branch.getHistoryId()).filter(history -> project.id().equals(history.getProjectId())).isPresent())
				.orElse(null);
	}

}
