/*
 * Resolves the addTeamMember GraphQL mutation. The raw "input" argument is converted by Jackson
 * into an AddTeamMemberInput, and the payload from the team service's addMember is returned
 * unchanged. No validation or result mapping happens here, so both the checks and the error
 * payloads come from the service.
 */
package fr.brarivan.ocp.application.team.controllers;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.ocp.application.team.dto.AddTeamMemberInput;
import fr.brarivan.ocp.application.team.services.api.ITeamApplicationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

@MutationDataFetcher(type = "Mutation", field = "addTeamMember")
public class MutationAddTeamMemberDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

    private static final String INPUT_ARGUMENT = "input";

    private final ObjectMapper objectMapper;

    private final ITeamApplicationService teamApplicationService;

    public MutationAddTeamMemberDataFetcher(ObjectMapper objectMapper, ITeamApplicationService teamApplicationService) {
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.teamApplicationService = Objects.requireNonNull(teamApplicationService);
    }

    @Override
    public IPayload get(DataFetchingEnvironment environment) throws Exception {
        Object argument = environment.getArgument(INPUT_ARGUMENT);
        // The argument's field map is bound to the DTO by property name. An absent argument
        // converts to null and is handed on as is, and a shape Jackson cannot bind raises
        // IllegalArgumentException out of get.
        AddTeamMemberInput input = this.objectMapper.convertValue(argument, AddTeamMemberInput.class);

        return this.teamApplicationService.addMember(input);
    }
}
