/*
 * Handles the revokeToken GraphQL mutation: the input argument is converted into a
 * RevokeTokenInput and handed to the token service, whose payload is returned as the mutation
 * result.
 */
package fr.brarivan.ocp.application.license.controllers;

import fr.brarivan.ocp.application.license.dto.RevokeTokenInput;
import fr.brarivan.ocp.application.license.services.api.ITokenApplicationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

import tools.jackson.databind.ObjectMapper;

@MutationDataFetcher(type = "Mutation", field = "revokeToken")
public class MutationRevokeTokenDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

    /**
     * Name of the argument that carries the mutation input object.
     */
    private static final String INPUT_ARGUMENT = "input";

    private final ObjectMapper objectMapper;

    private final ITokenApplicationService tokenApplicationService;

    public MutationRevokeTokenDataFetcher(ObjectMapper objectMapper, ITokenApplicationService tokenApplicationService) {
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.tokenApplicationService = Objects.requireNonNull(tokenApplicationService);
    }

    @Override
    public IPayload get(DataFetchingEnvironment environment) throws Exception {
        Object argument = environment.getArgument(INPUT_ARGUMENT);
        // The raw argument is a map of input fields, which the ObjectMapper binds onto
        // RevokeTokenInput by property name.
        RevokeTokenInput input = this.objectMapper.convertValue(argument, RevokeTokenInput.class);
        // The same token service also serves assignToken; here its payload is returned as is, and
        // exceptions are left to the GraphQL engine.
        return this.tokenApplicationService.revokeToken(input);
    }

}
