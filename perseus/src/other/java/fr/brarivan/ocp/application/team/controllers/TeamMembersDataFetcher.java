/*
 * Resolves the members field of a Team. It takes the parent TeamDTO that GraphQL has already
 * resolved and returns the user list that the team application service finds for that team's id.
 */
package fr.brarivan.ocp.application.team.controllers;

import fr.brarivan.ocp.application.account.dto.UserDTO;
import fr.brarivan.ocp.application.team.dto.TeamDTO;
import fr.brarivan.ocp.application.team.services.api.ITeamApplicationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

@QueryDataFetcher(type = "Team", field = "members")
public class TeamMembersDataFetcher implements IDataFetcherWithFieldCoordinates<List<UserDTO>> {

    private final ITeamApplicationService teamApplicationService;

    public TeamMembersDataFetcher(ITeamApplicationService teamApplicationService) {
        this.teamApplicationService = Objects.requireNonNull(teamApplicationService);
    }

    @Override
    public List<UserDTO> get(DataFetchingEnvironment environment) throws Exception {
        // The source is the enclosing Team object, so this fetcher only runs beneath a resolved
        // team. Its id is the only value used for the lookup.
        TeamDTO teamDTO = environment.getSource();
        return this.teamApplicationService.findMembersById(teamDTO.id());
    }
}
