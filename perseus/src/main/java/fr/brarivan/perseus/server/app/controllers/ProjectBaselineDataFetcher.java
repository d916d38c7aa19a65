package fr.brarivan.perseus.server.app.controllers;

import fr.brarivan.perseus.server.services.api.dto.versioning.BaselineDTO;
import fr.brarivan.perseus.server.util.ModelEntityToDTO;
import fr.brarivan.perseus.server.versioning.repositories.IBaselineRepository;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

/**
 * Returns a baseline by its ID. Query field {@code baseline} on type {@code Project}.
 */
@QueryDataFetcher(type = "Project", field = "baseline")
public class ProjectBaselineDataFetcher implements IDataFetcherWithFieldCoordinates<BaselineDTO> {

	private static final String BASELINE_ID_ARGUMENT = "baselineId";
	
	private final IBaselineRepository baselineRepository;
	private final ModelEntityToDTO entityToDTO;
	
	public ProjectBaselineDataFetcher(IBaselineRepository baselineRepository, ModelEntityToDTO entityToDTO) {
		this.baselineRepository = Objects.requireNonNull(baselineRepository);
		this.entityToDTO = Objects.requireNonNull(entityToDTO);
	}

	@Override
	public BaselineDTO get(DataFetchingEnvironment environment) throws Exception {
		String baselineId = environment.getArgument(BASELINE_ID_ARGUMENT);
        return baselineRepository.findById(UUID.fromString(baselineId)).map(entityToDTO::convert).orElse(null);
	}

}
