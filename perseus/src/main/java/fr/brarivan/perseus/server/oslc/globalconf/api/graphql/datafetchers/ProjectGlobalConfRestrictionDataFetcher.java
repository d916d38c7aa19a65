/*
 * Resolves Project.globalConfRestriction by passing the project's id to the global configuration
 * service and returning the restriction string.
 */
package fr.brarivan.perseus.server.oslc.globalconf.api.graphql.datafetchers;

import fr.brarivan.perseus.server.oslc.globalconf.api.IGlobalConfService;

import graphql.schema.DataFetchingEnvironment;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.web.application.project.dto.ProjectDTO;
import org.springframework.beans.factory.annotation.Autowired;

@QueryDataFetcher(type = "Project", field = "globalConfRestriction")
public class ProjectGlobalConfRestrictionDataFetcher implements IDataFetcherWithFieldCoordinates<String> {

	@Autowired
	private IGlobalConfService globalConfService;

	@Override
	public String get(DataFetchingEnvironment environment) throws Exception {
		ProjectDTO project = environment.getSource();
		String projectId = project.id();
		// An empty Optional becomes null, so a project without a restriction gets a null field
		// rather than an error or an empty string.
		return this.globalConfService.getGlobalConfRestriction(projectId).orElse(null);
	}

}
