/*
 * Resolves Project.commit by building a CommitID from the branchId and version arguments. It asks
 * the commit search service for that commit within the source project, converts a hit to a
 * CommitDTO and returns null when none exists.
 */
package fr.brarivan.perseus.server.app.controllers;

import fr.brarivan.perseus.server.services.api.dto.versioning.CommitDTO;
import fr.brarivan.perseus.server.util.ModelEntityToDTO;
import fr.brarivan.perseus.server.versioning.CommitID;
import fr.brarivan.perseus.server.versioning.api.ICommitSearchService;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.web.application.project.dto.ProjectDTO;

/**
 * Returns a commit of the project by its branch ID and version number. Query field {@code commit} on type {@code Project}.
 */
@QueryDataFetcher(type = "Project", field = "commit")
public class ProjectCommitDataFetcher implements IDataFetcherWithFieldCoordinates<CommitDTO> {

	private static final String BRANCH_ID_ARGUMENT = "branchId";
	private static final String VERSION_ARGUMENT = "version";
	
	private final ICommitSearchService commitSearchService;
	private final ModelEntityToDTO entityToDTO;
	
	public ProjectCommitDataFetcher(ICommitSearchService commitSearchService, ModelEntityToDTO entityToDTO) {
		this.commitSearchService = Objects.requireNonNull(commitSearchService);
		this.entityToDTO = Objects.requireNonNull(entityToDTO);
	}

	@Override
	public CommitDTO get(DataFetchingEnvironment environment) throws Exception {
		ProjectDTO project = environment.getSource();
		String branchId = environment.getArgument(BRANCH_ID_ARGUMENT);
		// Read as Number so the argument is accepted whatever numeric type it arrives as. intValue
		// narrows it to the int that CommitID expects, so branch b and version 3 give CommitID(b,
		// 3). A missing version throws NullPointerException.
		Number version = environment.getArgument(VERSION_ARGUMENT);
		return commitSearchService.findCommit(project.id(), new CommitID(UUID.fromString(branchId), version.intValue()))
							   .map(entityToDTO::convert)
							   .orElse(null);
	}
}
