package fr.brarivan.perseus.server.app.controllers;

import fr.brarivan.perseus.server.versioning.IBranch;
import fr.brarivan.perseus.server.versioning.repositories.IBranchRepository;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

/**
 * Returns a branch by its ID. Query field {@code branch} on type {@code Project}.
 */
@QueryDataFetcher(type = "Project", field = "branch")
public class ProjectBranchDataFetcher implements IDataFetcherWithFieldCoordinates<IBranch> {

	private static final String BRANCH_ID_ARGUMENT = "branchId";
	
	private final IBranchRepository branchRepository;
	
	public ProjectBranchDataFetcher(IBranchRepository branchRepository) {
		this.branchRepository = Objects.requireNonNull(branchRepository);
	}

	@Override
	public IBranch get(DataFetchingEnvironment environment) throws Exception {
		String branchId = environment.getArgument(BRANCH_ID_ARGUMENT);
		return branchRepository.findById(UUID.fromString(branchId)).orElse(null);
	}

}
