/*
 * Resolves the createTeam mutation by reading the input argument, converting it with Jackson into
 * a CreateTeamInput and delegating to the team creation service, whose payload is returned
 * unchanged as the mutation result. No state is shared between calls; the mapper and the service
 * are set once in the constructor.
 */
package fr.brarivan.ocp.application.team.controllers;

import fr.brarivan.ocp.application.team.dto.CreateTeamInput;
import fr.brarivan.ocp.application.team.services.api.ITeamCreationApplicationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

import tools.jackson.databind.ObjectMapper;

@MutationDataFetcher(type = "Mutation", field = "createTeam")
public class MutationCreateTeamDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

    private static final String INPUT_ARGUMENT = "input";

    private final ObjectMapper objectMapper;

    private final ITeamCreationApplicationService teamCreationApplicationService;

    public MutationCreateTeamDataFetcher(ObjectMapper objectMapper, ITeamCreationApplicationService teamCreationApplicationService) {
        // A null dependency fails here, at construction, instead of on the first mutation.
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.teamCreationApplicationService = Objects.requireNonNull(teamCreationApplicationService);
    }

    @Override
    public IPayload get(DataFetchingEnvironment environment) throws Exception {
        Object argument = environment.getArgument(INPUT_ARGUMENT);
        // Properties are matched by name, so the schema's input fields must keep the names used by
        // CreateTeamInput.
        CreateTeamInput createTeamInput = this.objectMapper.convertValue(argument, CreateTeamInput.class);
        return this.teamCreationApplicationService.createTeam(createTeamInput);
    }
}
