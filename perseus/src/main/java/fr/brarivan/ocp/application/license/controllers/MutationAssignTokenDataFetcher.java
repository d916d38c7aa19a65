/*
 * Handles the assignToken GraphQL mutation: the raw input argument is converted into an
 * AssignTokenInput and passed to the token service, whose payload is returned to the client
 * unchanged.
 */
package fr.brarivan.ocp.application.license.controllers;

import fr.brarivan.ocp.application.license.dto.AssignTokenInput;
import fr.brarivan.ocp.application.license.services.api.ITokenApplicationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

import tools.jackson.databind.ObjectMapper;

@MutationDataFetcher(type = "Mutation", field = "assignToken")
public class MutationAssignTokenDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

    /**
     * Name of the single argument that holds the mutation input object.
     */
    private static final String INPUT_ARGUMENT = "input";

    private final ObjectMapper objectMapper;

    private final ITokenApplicationService tokenApplicationService;

    public MutationAssignTokenDataFetcher(ObjectMapper objectMapper, ITokenApplicationService tokenApplicationService) {
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.tokenApplicationService = Objects.requireNonNull(tokenApplicationService);
    }

    @Override
    public IPayload get(DataFetchingEnvironment environment) throws Exception {
        Object argument = environment.getArgument(INPUT_ARGUMENT);
        // GraphQL delivers the input as untyped maps and values, so the injected ObjectMapper
        // binds its fields onto AssignTokenInput by property name.
        AssignTokenInput input = this.objectMapper.convertValue(argument, AssignTokenInput.class);
        // The service decides the payload type; nothing is caught here, so an exception from
        // conversion or from the service propagates to the GraphQL engine.
        return this.tokenApplicationService.assignToken(input);
    }

}
