/*
 * Resolves ModelSummary.assignedGlobalConf. It reads the summary's uid, asks the global
 * configuration service for the configuration assigned to that model, and converts the result with
 * convertToDTO.
 */
package fr.brarivan.perseus.server.oslc.globalconf.api.graphql.datafetchers;

import fr.brarivan.perseus.server.oslc.globalconf.api.IGlobalConfService;
import fr.brarivan.perseus.server.oslc.globalconf.api.graphql.ExtConfigurationDTO;
import fr.brarivan.perseus.server.services.api.model.ModelSummary;

import graphql.schema.DataFetchingEnvironment;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.springframework.beans.factory.annotation.Autowired;

@QueryDataFetcher(type = "ModelSummary", field = "assignedGlobalConf")
public class ModelSummaryConfigurationDataFetcher implements IDataFetcherWithFieldCoordinates<ExtConfigurationDTO> {

	@Autowired
	private IGlobalConfService globalConfService;

	@Override
	public ExtConfigurationDTO get(DataFetchingEnvironment environment) throws Exception {
		ModelSummary modelSummary = environment.getSource();
		// The uid goes through Long.valueOf to match the service's long parameter. A model with no
		// assignment makes the field resolve to null rather than fail.
		return this.globalConfService.getModelAssignedGlobalConf(Long.valueOf(modelSummary.getUid()))
				.map(IGlobalConfService::convertToDTO)
				.orElse(null);
	}

}
