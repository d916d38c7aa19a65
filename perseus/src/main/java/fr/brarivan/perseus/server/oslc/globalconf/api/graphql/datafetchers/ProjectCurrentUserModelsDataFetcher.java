/*
 * Resolves ProjectSummary.currentUserModels. It loads the project's models from the model service
 * and keeps, in their original order, only those that the global configuration service reports
 * visible in that project.
 */
package fr.brarivan.perseus.server.oslc.globalconf.api.graphql.datafetchers;

import fr.brarivan.perseus.server.dto.model.ModelDTO;
import fr.brarivan.perseus.server.oslc.globalconf.api.IGlobalConfService;
import fr.brarivan.perseus.server.services.api.IModelService;
import fr.brarivan.perseus.server.services.api.project.ProjectSummary;

import graphql.schema.DataFetchingEnvironment;

import java.util.List;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.springframework.beans.factory.annotation.Autowired;

@QueryDataFetcher(type = "ProjectSummary", field = "currentUserModels")
public class ProjectCurrentUserModelsDataFetcher implements IDataFetcherWithFieldCoordinates<List<ModelDTO>> {

	@Autowired
	private IGlobalConfService globalConfService;

	@Autowired
	private IModelService modelService;

	@Override
	public List<ModelDTO> get(DataFetchingEnvironment environment) throws Exception {
		ProjectSummary project = environment.getSource();
		String projectId = project.getUid();
		// false is passed as getModels' second argument. Visibility is checked once per model, so
		// a project with five models makes five isVisible calls. Stream.toList returns an
		// unmodifiable list, which is empty when no model passes.
		return this.modelService.getModels(projectId, false).stream()
				.filter(model -> this.globalConfService.isVisible(projectId, model.getId()))
				.toList();
	}

}
