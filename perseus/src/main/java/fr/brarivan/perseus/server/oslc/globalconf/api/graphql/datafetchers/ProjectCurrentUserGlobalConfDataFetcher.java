/*
 * Resolves Project.currentUserGlobalConf. It passes the project's id to the global configuration
 * service and converts the current user's configuration for that project, if any, with
 * convertToDTO.
 */
package fr.brarivan.perseus.server.oslc.globalconf.api.graphql.datafetchers;

import fr.brarivan.perseus.server.oslc.globalconf.api.IGlobalConfService;
import fr.brarivan.perseus.server.oslc.globalconf.api.graphql.ExtConfigurationDTO;

import graphql.schema.DataFetchingEnvironment;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.web.application.project.dto.ProjectDTO;
import org.springframework.beans.factory.annotation.Autowired;

@QueryDataFetcher(type = "Project", field = "currentUserGlobalConf")
public class ProjectCurrentUserGlobalConfDataFetcher implements IDataFetcherWithFieldCoordinates<ExtConfigurationDTO> {

	@Autowired
	private IGlobalConfService globalConfService;

	@Override
	public ExtConfigurationDTO get(DataFetchingEnvironment environment) throws Exception {
		ProjectDTO project = environment.getSource();
		String projectId = project.id();
		// An absent configuration becomes null, so GraphQL returns a null field when the user has
		// no configuration for this project.
		return this.globalConfService.getCurrentUserGlobalConf(projectId)
				.map(IGlobalConfService::convertToDTO)
				.orElse(null);
	}

}
