/*
 * Resolves Model.assignedGlobalConf. It takes the ModelDTO being resolved as the source, asks the
 * global configuration service for the configuration assigned to that model's id, and converts the
 * result with convertToDTO.
 */
package fr.brarivan.perseus.server.oslc.globalconf.api.graphql.datafetchers;

import fr.brarivan.perseus.server.dto.model.ModelDTO;
import fr.brarivan.perseus.server.oslc.globalconf.api.IGlobalConfService;
import fr.brarivan.perseus.server.oslc.globalconf.api.graphql.ExtConfigurationDTO;

import graphql.schema.DataFetchingEnvironment;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.springframework.beans.factory.annotation.Autowired;

@QueryDataFetcher(type = "Model", field = "assignedGlobalConf")
public class ModelConfigurationDataFetcher implements IDataFetcherWithFieldCoordinates<ExtConfigurationDTO> {

	@Autowired
	private IGlobalConfService globalConfService;

	@Override
	public ExtConfigurationDTO get(DataFetchingEnvironment environment) throws Exception {
		ModelDTO model = environment.getSource();
		// The model id is passed through Long.valueOf to match the service's long parameter. An
		// empty Optional becomes null, so a model with no assignment shows a null field instead of
		// an error.
		return this.globalConfService.getModelAssignedGlobalConf(Long.valueOf(model.getId()))
				.map(IGlobalConfService::convertToDTO)
				.orElse(null);
	}

}
