/*
 * Resolves the revokeProjectAccess GraphQL mutation. The "input" argument is converted with
 * Jackson into a RevokeProjectAccessInput and passed to the team service's revokeProjectAccess,
 * whose payload is returned directly. This fetcher adds no validation or result mapping, so both
 * outcomes are shaped by the service.
 */
package fr.brarivan.ocp.application.team.controllers;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.ocp.application.team.dto.RevokeProjectAccessInput;
import fr.brarivan.ocp.application.team.services.api.ITeamApplicationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

@MutationDataFetcher(type = "Mutation", field = "revokeProjectAccess")
public class MutationRevokeProjectAccessDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

    private static final String INPUT_ARGUMENT = "input";

    private final ObjectMapper objectMapper;

    private final ITeamApplicationService teamApplicationService;

    public MutationRevokeProjectAccessDataFetcher(ObjectMapper objectMapper, ITeamApplicationService teamApplicationService) {
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.teamApplicationService = Objects.requireNonNull(teamApplicationService);
    }

    @Override
    public IPayload get(DataFetchingEnvironment environment) throws Exception {
        Object argument = environment.getArgument(INPUT_ARGUMENT);
        // The GraphQL argument map is bound onto the DTO's properties by name. A missing argument
        // becomes a null input that still reaches the service, and an unbindable value raises
        // IllegalArgumentException from get.
        RevokeProjectAccessInput input = this.objectMapper.convertValue(argument, RevokeProjectAccessInput.class);

        return this.teamApplicationService.revokeProjectAccess(input);
    }
}
