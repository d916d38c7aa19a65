/*
 * Resolves the removeTeamMember GraphQL mutation. It turns the "input" argument into a
 * RemoveTeamMemberInput through Jackson and returns whatever payload the team service's
 * removeMember gives back. The fetcher neither validates nor reshapes the outcome, so errors come
 * back in the service's own payload.
 */
package fr.brarivan.ocp.application.team.controllers;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.ocp.application.team.dto.RemoveTeamMemberInput;
import fr.brarivan.ocp.application.team.services.api.ITeamApplicationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

@MutationDataFetcher(type = "Mutation", field = "removeTeamMember")
public class MutationRemoveTeamMemberDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

    private static final String INPUT_ARGUMENT = "input";

    private final ObjectMapper objectMapper;

    private final ITeamApplicationService teamApplicationService;

    public MutationRemoveTeamMemberDataFetcher(ObjectMapper objectMapper, ITeamApplicationService teamApplicationService) {
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.teamApplicationService = Objects.requireNonNull(teamApplicationService);
    }

    @Override
    public IPayload get(DataFetchingEnvironment environment) throws Exception {
        Object argument = environment.getArgument(INPUT_ARGUMENT);
        // The argument's field map is bound to the DTO by property name. When the argument is
        // absent the result is null and is still passed on, and an unbindable shape throws
        // IllegalArgumentException from get.
        RemoveTeamMemberInput input = this.objectMapper.convertValue(argument, RemoveTeamMemberInput.class);

        return this.teamApplicationService.removeMember(input);
    }
}
