/*
 * Resolves the members field of a Team by taking the parent TeamDTO as source and asking the team
 * search service for the users of that team's id. The only state is the injected service.
 */
package fr.brarivan.ocp.application.team.controllers;

import fr.brarivan.ocp.application.account.dto.UserDTO;
import fr.brarivan.ocp.application.team.dto.TeamDTO;
import fr.brarivan.ocp.application.team.services.api.ITeamSearchApplicationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

@QueryDataFetcher(type = "Team", field = "members")
public class TeamMembersDataFetcher implements IDataFetcherWithFieldCoordinates<List<UserDTO>> {

    private final ITeamSearchApplicationService teamApplicationService;

    public TeamMembersDataFetcher(ITeamSearchApplicationService teamApplicationService) {
        this.teamApplicationService = Objects.requireNonNull(teamApplicationService);
    }

    @Override
    public List<UserDTO> get(DataFetchingEnvironment environment) throws Exception {
        TeamDTO teamDTO = environment.getSource();

        // Only the team's id is passed on, so the member list comes from the service rather than
        // from the DTO itself.
        return this.teamApplicationService.findMembersById(teamDTO.id());
    }
}
