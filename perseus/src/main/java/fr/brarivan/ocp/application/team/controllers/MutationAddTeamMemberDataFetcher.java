/*
 * Resolves the addTeamMember mutation by reading the raw input argument from the GraphQL
 * environment, converting it with Jackson into an AddTeamMemberInput and passing it to the team
 * update service, whose payload becomes the mutation result. The instance keeps no per-request
 * state: both collaborators are injected once and only read afterwards.
 */
package fr.brarivan.ocp.application.team.controllers;

import fr.brarivan.ocp.application.team.dto.AddTeamMemberInput;
import fr.brarivan.ocp.application.team.services.api.ITeamUpdateApplicationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

import tools.jackson.databind.ObjectMapper;

@MutationDataFetcher(type = "Mutation", field = "addTeamMember")
public class MutationAddTeamMemberDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

    private static final String INPUT_ARGUMENT = "input";

    private final ObjectMapper objectMapper;

    private final ITeamUpdateApplicationService teamUpdateApplicationService;

    public MutationAddTeamMemberDataFetcher(ObjectMapper objectMapper, ITeamUpdateApplicationService teamUpdateApplicationService) {
        // Checking both dependencies here makes a missing one fail at construction with a
        // NullPointerException instead of on the first request.
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.teamUpdateApplicationService = Objects.requireNonNull(teamUpdateApplicationService);
    }

    @Override
    public IPayload get(DataFetchingEnvironment environment) throws Exception {
        Object argument = environment.getArgument(INPUT_ARGUMENT);
        // convertValue maps the argument's entries onto the input type by property name, so the
        // schema's input fields and this type's properties must keep matching names.
        AddTeamMemberInput addTeamMemberInput = this.objectMapper.convertValue(argument, AddTeamMemberInput.class);
        return this.teamUpdateApplicationService.addMember(addTeamMemberInput);
    }
}
