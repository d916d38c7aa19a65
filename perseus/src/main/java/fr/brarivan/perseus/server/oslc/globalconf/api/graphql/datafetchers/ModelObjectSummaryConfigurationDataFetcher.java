/*
 * Resolves ModelObjectSummary.modelAssignedGlobalConf. It reads the summary's model uid, looks up
 * the global configuration assigned to that model, and converts the result with convertToDTO.
 */
package fr.brarivan.perseus.server.oslc.globalconf.api.graphql.datafetchers;

import fr.brarivan.perseus.server.oslc.globalconf.api.IGlobalConfService;
import fr.brarivan.perseus.server.oslc.globalconf.api.graphql.ExtConfigurationDTO;
import fr.brarivan.perseus.server.services.api.modelobject.ModelObjectSummary;

import graphql.schema.DataFetchingEnvironment;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.springframework.beans.factory.annotation.Autowired;

@QueryDataFetcher(type = "ModelObjectSummary", field = "modelAssignedGlobalConf")
public class ModelObjectSummaryConfigurationDataFetcher implements IDataFetcherWithFieldCoordinates<ExtConfigurationDTO> {

	@Autowired
	private IGlobalConfService globalConfService;

	@Override
	public ExtConfigurationDTO get(DataFetchingEnvironment environment) throws Exception {
		ModelObjectSummary modelObjectSummary = environment.getSource();
		// Long.valueOf turns the model uid into the long id the service expects. If no
		// configuration is assigned, the empty Optional becomes null for the field.
		return this.globalConfService.getModelAssignedGlobalConf(Long.valueOf(modelObjectSummary.getModelUid()))
				.map(IGlobalConfService::convertToDTO)
				.orElse(null);
	}

}
