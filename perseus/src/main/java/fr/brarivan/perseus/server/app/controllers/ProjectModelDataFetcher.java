/*
 * Resolves the Project.model GraphQL field. It loads a model by its numeric id and returns it as a
 * ModelDTO only when the model belongs to the source project; otherwise the field resolves to
 * null.
 */
package fr.brarivan.perseus.server.app.controllers;

import fr.brarivan.perseus.server.IModel;
import fr.brarivan.perseus.server.dto.model.ModelDTO;
import fr.brarivan.perseus.server.repositories.IModelRepository;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.web.application.project.dto.ProjectDTO;

/**
 * Data fetcher computing {@link ModelDTO} for a given project and a given model id.
 *
 */
@QueryDataFetcher(type = "Project", field = "model")
public class ProjectModelDataFetcher implements IDataFetcherWithFieldCoordinates<ModelDTO> {
    private static final String MODEL_ID_ARGUMENT = "modelId";

    private final IModelRepository modelRepository;

    public ProjectModelDataFetcher(IModelRepository modelRepository) {
        super();
        this.modelRepository = Objects.requireNonNull(modelRepository);
    }

    @Override
    public ModelDTO get(DataFetchingEnvironment environment) throws Exception {
        ProjectDTO project = environment.getSource();
        String projectId = project.id();
        Number modelId = environment.getArgument(MODEL_ID_ARGUMENT);
        // The project check makes a model owned by another project look the same as an unknown id.
        // For example, id 7 stored under project "B" returns null when queried from project "A".
        return this.modelRepository.findById(modelId.longValue()).filter(entity -> projectId.equals(entity.getProjectId())).map(this::toDTO).orElse(null);
    }

    /**
     * Copies only name, uid (as id), description and icon hash; no other model data is loaded
     * here.
     */
    private ModelDTO toDTO(IModel model) {
        ModelDTO result = new ModelDTO();
        result.setName(model.getName());
        result.setId(model.getUid());
        result.setDescription(model.getDescription());
        result.setIconHash(model.getIconHash());
        return result;
    }

}
