/*
 * Resolves Project.globalConf by asking the global configuration service whether global
 * configuration is activated for the project's id.
 */
package fr.brarivan.perseus.server.oslc.globalconf.api.graphql.datafetchers;

import fr.brarivan.perseus.server.oslc.globalconf.api.IGlobalConfService;

import graphql.schema.DataFetchingEnvironment;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.web.application.project.dto.ProjectDTO;
import org.springframework.beans.factory.annotation.Autowired;

@QueryDataFetcher(type = "Project", field = "globalConf")
public class ProjectGlobalConfDataFetcher implements IDataFetcherWithFieldCoordinates<Boolean> {

	@Autowired
	private IGlobalConfService globalConfService;

	@Override
	public Boolean get(DataFetchingEnvironment environment) throws Exception {
		ProjectDTO project = environment.getSource();
		String projectId = project.id();
		// The primitive boolean result is boxed to Boolean, so this field never resolves to null.
		return this.globalConfService.isProjectGlobalConfActivated(projectId);
	}

}
