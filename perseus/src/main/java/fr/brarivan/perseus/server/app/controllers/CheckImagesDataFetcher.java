/*
 * Answers the Viewer checkImages query by first resolving the project that owns the given model,
 * then requiring WRITE access on that project, and only then asking the missing-image service
 * which of the supplied hashes it reports as unknown for the model. The project lookup must come
 * first because the access check needs the project id. A model id that maps to no project raises
 * IllegalArgumentException before any access check or image lookup is attempted.
 */
package fr.brarivan.perseus.server.app.controllers;

import fr.brarivan.perseus.server.common.services.api.IProjectAccessLevelService;
import fr.brarivan.perseus.server.common.services.api.IProjectInfoRetrieverService;
import fr.brarivan.perseus.server.services.api.IMissingImageHashesRetrieverService;

import graphql.schema.DataFetchingEnvironment;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

/**
 * DataFetcher used to query whether a set of images already exist inside a model or not.
 * 
 */
@QueryDataFetcher(type = "Viewer", field = "checkImages")
public class CheckImagesDataFetcher implements IDataFetcherWithFieldCoordinates<Collection<String>> {

	private final IMissingImageHashesRetrieverService missingImageHashesRetrieverService;
	private final IProjectAccessLevelService projectAccessLevelService;
	private final IProjectInfoRetrieverService projectInfoRetrieverService;

	public CheckImagesDataFetcher(IMissingImageHashesRetrieverService missingImageHashesRetrieverService, IProjectAccessLevelService projectAccessLevelService, IProjectInfoRetrieverService projectInfoRetrieverService) {
		this.missingImageHashesRetrieverService = Objects.requireNonNull(missingImageHashesRetrieverService);
		this.projectAccessLevelService = Objects.requireNonNull(projectAccessLevelService);
		this.projectInfoRetrieverService = Objects.requireNonNull(projectInfoRetrieverService);
	}

	@Override
	public Collection<String> get(DataFetchingEnvironment environment) throws Exception {
		// Unboxing into an int means a missing modelId argument fails here with
		// NullPointerException before any service is called.
		int modelId = environment.getArgument("modelId");
		@SuppressWarnings("unchecked")
		List<String> hashes = environment.getArgument("hashes");

		Optional<String> projectId = projectInfoRetrieverService.getProjectIdFromModelId(modelId);
		if (projectId.isPresent()) {
			// The result of this call, if any, is not used, so it can only stop the request by
			// throwing; the hash lookup below runs only after it returns normally.
			projectAccessLevelService.checkAccessLevel(projectId.get(), "WRITE");
			return missingImageHashesRetrieverService.getUnknownImageHashes(modelId, hashes);
		} else {
			// Reached when the retriever gives an empty Optional, so the client gets an error
			// instead of a hash list.
			throw new IllegalArgumentException("Invalid modelId supplied");
		}
	}

}
