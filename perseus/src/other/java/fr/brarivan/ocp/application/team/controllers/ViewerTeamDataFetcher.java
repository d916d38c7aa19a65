/*
 * Resolves Viewer.team from a string teamId argument. The argument is parsed as a UUID, and when
 * parsing succeeds the team is looked up through the team application service.
 */
package fr.brarivan.ocp.application.team.controllers;

import fr.brarivan.ocp.application.team.dto.TeamDTO;
import fr.brarivan.ocp.application.team.services.api.ITeamApplicationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.web.application.UUIDParser;

@QueryDataFetcher(type = "Viewer", field = "team")
public class ViewerTeamDataFetcher implements IDataFetcherWithFieldCoordinates<TeamDTO> {

    private static final String TEAM_ID_ARGUMENT = "teamId";

    private final ITeamApplicationService teamApplicationService;

    public ViewerTeamDataFetcher(ITeamApplicationService projectApplicationService) {
        this.teamApplicationService = Objects.requireNonNull(projectApplicationService);
    }

    @Override
    public TeamDTO get(DataFetchingEnvironment environment) throws Exception {
        String teamId = environment.getArgument(TEAM_ID_ARGUMENT);

        // An unparsable teamId gives an empty Optional, so the lookup is skipped, and an unknown
        // id also yields empty. Both cases return null instead of raising an error.
        return new UUIDParser().parse(teamId)
                .flatMap(this.teamApplicationService::findById)
                .orElse(null);
    }
}
