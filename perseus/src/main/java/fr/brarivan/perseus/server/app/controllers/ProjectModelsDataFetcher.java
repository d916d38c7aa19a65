/*
 * Resolves the Project.models GraphQL field by asking the model service for every model of the
 * source project. Model roots are loaded only when the client's query actually selects them.
 */
package fr.brarivan.perseus.server.app.controllers;

import fr.brarivan.perseus.server.dto.model.ModelDTO;
import fr.brarivan.perseus.server.services.api.IModelService;

import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.web.application.project.dto.ProjectDTO;

/**
 * Query data fetcher in charge of handling queries to retrieve models.
 *
 */
@QueryDataFetcher(type = "Project", field = "models")
public class ProjectModelsDataFetcher implements IDataFetcherWithFieldCoordinates<List<ModelDTO>> {

    private final IModelService modelService;

    public ProjectModelsDataFetcher(IModelService modelService) {
        super();
        this.modelService = Objects.requireNonNull(modelService);
    }

    @Override
    public List<ModelDTO> get(DataFetchingEnvironment environment) throws Exception {
        ProjectDTO project = environment.getSource();
        String projectId = project.id();
        // The selection set is checked for a "roots" sub-field. A query asking only for names and
        // ids passes false, so the service can skip loading roots.
        boolean loadRoots = environment.getSelectionSet().contains("roots");
        return modelService.getModels(projectId, loadRoots);
    }

}
