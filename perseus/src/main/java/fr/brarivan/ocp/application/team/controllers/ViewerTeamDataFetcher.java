/*
 * Resolves `Viewer.team` by parsing the `teamId` argument as a UUID and looking the team up by
 * that id. It returns null both when the argument does not parse as a UUID and when no team has
 * that id.
 */
package fr.brarivan.ocp.application.team.controllers;

import fr.brarivan.ocp.application.team.dto.TeamDTO;
import fr.brarivan.ocp.application.team.services.api.ITeamSearchApplicationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.web.application.UUIDParser;

/**
 * The data fetcher of the team query.
 *
 */
@QueryDataFetcher(type = "Viewer", field = "team")
public class ViewerTeamDataFetcher implements IDataFetcherWithFieldCoordinates<TeamDTO> {

    private static final String TEAM_ID_ARGUMENT = "teamId";

    private final ITeamSearchApplicationService teamApplicationService;

    public ViewerTeamDataFetcher(ITeamSearchApplicationService teamApplicationService) {
        this.teamApplicationService = Objects.requireNonNull(teamApplicationService);
    }

    @Override
    public TeamDTO get(DataFetchingEnvironment environment) throws Exception {
        String teamId = environment.getArgument(TEAM_ID_ARGUMENT);
        // Parsing yields an empty `Optional` on a malformed id, so the search service is never
        // called with bad input.
        return new UUIDParser().parse(teamId)
            .flatMap(this.teamApplicationService::findById)
            .orElse(null);
    }
}
