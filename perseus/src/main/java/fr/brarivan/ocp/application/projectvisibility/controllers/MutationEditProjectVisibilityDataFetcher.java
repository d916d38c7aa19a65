/*
 * Serves the editProjectVisibility GraphQL mutation. It reads the raw input argument, converts it
 * with Jackson into an EditProjectVisibilityInput, and passes it to the project visibility
 * application service. The service call is handed to the exception wrapper as a lambda, together
 * with the same input, so the wrapper decides how a failing call is reported.
 */
package fr.brarivan.ocp.application.projectvisibility.controllers;

import fr.brarivan.ocp.application.projectvisibility.dto.EditProjectVisibilityInput;
import fr.brarivan.ocp.application.projectvisibility.services.api.IProjectVisibilityApplicationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.components.graphql.api.IExceptionWrapper;

import tools.jackson.databind.ObjectMapper;

/**
 * The data fetcher for the project visibility edition.
 */

@MutationDataFetcher(type = "Mutation", field = "editProjectVisibility")
public class MutationEditProjectVisibilityDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

    /**
     * Name of the GraphQL argument that carries the whole mutation input object.
     */
    private static final String INPUT_ARGUMENT = "input";
    private final ObjectMapper objectMapper;
    private final IExceptionWrapper exceptionWrapper;
    private final IProjectVisibilityApplicationService projectVisibilityApplicationService;

    public MutationEditProjectVisibilityDataFetcher(ObjectMapper objectMapper, IExceptionWrapper exceptionWrapper, IProjectVisibilityApplicationService projectVisibilityApplicationService) {
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.exceptionWrapper = Objects.requireNonNull(exceptionWrapper);
        this.projectVisibilityApplicationService = Objects.requireNonNull(projectVisibilityApplicationService);
    }


    @Override
    public IPayload get(DataFetchingEnvironment environment) throws Exception {
        Object argument = environment.getArgument(INPUT_ARGUMENT);
        // The conversion runs before the wrapper. An argument that Jackson cannot map therefore
        // fails here, outside the wrapped call.
        EditProjectVisibilityInput input = this.objectMapper.convertValue(argument, EditProjectVisibilityInput.class);
        return this.exceptionWrapper.wrap(() -> {
            return this.projectVisibilityApplicationService.editProjectVisibility(input);

        }, input);
    }
}
