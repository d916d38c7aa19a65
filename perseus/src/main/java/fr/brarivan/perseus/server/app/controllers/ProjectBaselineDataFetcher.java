/*
 * Resolves Project.baseline by looking up a baseline from the UUID in the baselineId argument. It
 * returns the baseline as a BaselineDTO only when the history that owns it belongs to the source
 * project. A baseline from another project, or one whose history is not found, gives null, the
 * same as an unknown id.
 */
package fr.brarivan.perseus.server.app.controllers;

import fr.brarivan.perseus.server.services.api.dto.versioning.BaselineDTO;
import fr.brarivan.perseus.server.util.ModelEntityToDTO;
import fr.brarivan.perseus.server.versioning.api.IHistorySearchService;
import fr.brarivan.perseus.server.versioning.repositories.IBaselineRepository;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.web.application.project.dto.ProjectDTO;

/**
 * Returns a baseline of the project by its ID. Query field {@code baseline} on type {@code Project}.
 */
@QueryDataFetcher(type = "Project", field = "baseline")
public class ProjectBaselineDataFetcher implements IDataFetcherWithFieldCoordinates<BaselineDTO> {

	private static final String BASELINE_ID_ARGUMENT = "baselineId";
	
	private final IBaselineRepository baselineRepository;
	private final ModelEntityToDTO entityToDTO;
	private final IHistorySearchService historySearchService;
	
	public ProjectBaselineDataFetcher(IBaselineRepository baselineRepository, ModelEntityToDTO entityToDTO, IHistorySearchService historySearchService) {
		this.baselineRepository = Objects.requireNonNull(baselineRepository);
		this.entityToDTO = Objects.requireNonNull(entityToDTO);
		this.historySearchService = Objects.requireNonNull(historySearchService);
	}

	@Override
	public BaselineDTO get(DataFetchingEnvironment environment) throws Exception {
		ProjectDTO project = environment.getSource();
		String baselineId = environment.getArgument(BASELINE_ID_ARGUMENT);
        // UUID.fromString throws IllegalArgumentException on a malformed id and
        // NullPointerException when the argument is absent, so those cases fail the field instead
        // of returning null. The filter keeps the baseline only if its history id resolves to a
        // history whose project id matches the source project id.
        return baselineRepository.findById(UUID.fromString(baselineId))
        		.filter(baseline -> historySearchService.findHistory(baseline.getHistoryId()).filter(history -> project.id().equals(history.getProjectId())).isPresent())
        		.map(entityToDTO::convert).orElse(null);
	}

}
