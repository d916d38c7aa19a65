/*
 * Resolves the deleteTeam mutation by reading the input argument, converting it with Jackson into
 * a DeleteTeamInput and delegating to the team deletion service, whose payload is returned as the
 * mutation result. Each call stands alone: the only fields are the two collaborators injected at
 * construction.
 */
package fr.brarivan.ocp.application.team.controllers;

import fr.brarivan.ocp.application.team.dto.DeleteTeamInput;
import fr.brarivan.ocp.application.team.services.api.ITeamDeletionApplicationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

import tools.jackson.databind.ObjectMapper;

@MutationDataFetcher(type = "Mutation", field = "deleteTeam")
public class MutationDeleteTeamDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

    private static final String INPUT_ARGUMENT = "input";

    private final ObjectMapper objectMapper;

    private final ITeamDeletionApplicationService teamDeletionApplicationService;

    public MutationDeleteTeamDataFetcher(ObjectMapper objectMapper, ITeamDeletionApplicationService teamDeletionApplicationService) {
        // Both dependencies are required, so a wiring mistake shows up when the bean is created.
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.teamDeletionApplicationService = Objects.requireNonNull(teamDeletionApplicationService);
    }

    @Override
    public IPayload get(DataFetchingEnvironment environment) throws Exception {
        Object argument = environment.getArgument(INPUT_ARGUMENT);
        // The argument's entries are bound to DeleteTeamInput by property name, so both sides must
        // be renamed together.
        DeleteTeamInput deleteTeamInput = this.objectMapper.convertValue(argument, DeleteTeamInput.class);
        return this.teamDeletionApplicationService.deleteTeam(deleteTeamInput);
    }
}
