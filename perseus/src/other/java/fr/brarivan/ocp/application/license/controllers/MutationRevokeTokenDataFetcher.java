/*
 * Handles the revokeToken GraphQL mutation. It converts the raw input argument into a
 * RevokeTokenInput with Jackson and returns whatever payload the token application service gives
 * for the revocation.
 */
package fr.brarivan.ocp.application.license.controllers;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.ocp.application.license.dto.RevokeTokenInput;
import fr.brarivan.ocp.application.license.services.api.ITokenApplicationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

@MutationDataFetcher(type = "Mutation", field = "revokeToken")
public class MutationRevokeTokenDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

    private static final String INPUT_ARGUMENT = "input";

    private final ObjectMapper objectMapper;

    private final ITokenApplicationService tokenApplicationService;

    public MutationRevokeTokenDataFetcher(ObjectMapper objectMapper, ITokenApplicationService tokenApplicationService) {
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.tokenApplicationService = Objects.requireNonNull(tokenApplicationService);
    }

    @Override
    public IPayload get(DataFetchingEnvironment environment) throws Exception {
        // The input arrives as untyped GraphQL data, usually a map, that convertValue maps onto
        // RevokeTokenInput. A null argument converts to null, and a shape Jackson cannot map
        // throws IllegalArgumentException before revokeToken runs.
        Object argument = environment.getArgument(INPUT_ARGUMENT);
        RevokeTokenInput input = this.objectMapper.convertValue(argument, RevokeTokenInput.class);
        return this.tokenApplicationService.revokeToken(input);
    }
}
