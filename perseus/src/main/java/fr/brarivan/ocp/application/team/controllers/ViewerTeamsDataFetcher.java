/*
 * Resolves the Viewer.teams field as a Relay connection. It reads the optional page and limit
 * arguments and asks the team application service for that Spring Data page. Each team is wrapped
 * in an edge whose cursor is the team's global Relay id. The page info carries the first and last
 * cursors, the previous and next flags, and the total element count.
 */
package fr.brarivan.ocp.application.team.controllers;

import fr.brarivan.ocp.application.team.dto.TeamDTO;
import fr.brarivan.ocp.application.team.services.api.ITeamApplicationService;

import graphql.relay.Connection;
import graphql.relay.ConnectionCursor;
import graphql.relay.DefaultConnection;
import graphql.relay.DefaultConnectionCursor;
import graphql.relay.DefaultEdge;
import graphql.relay.Edge;
import graphql.relay.Relay;
import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.core.graphql.dto.PageInfoWithCount;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;

@QueryDataFetcher(type = "Viewer", field = "teams")
public class ViewerTeamsDataFetcher implements IDataFetcherWithFieldCoordinates<Connection<TeamDTO>> {

    private static final String PAGE_ARGUMENT = "page";

    private static final String LIMIT_ARGUMENT = "limit";

    private final ITeamApplicationService teamApplicationService;

    public ViewerTeamsDataFetcher(ITeamApplicationService teamApplicationService) {
        this.teamApplicationService = Objects.requireNonNull(teamApplicationService);
    }

    @Override
    public Connection<TeamDTO> get(DataFetchingEnvironment environment) throws Exception {
        // A missing, zero or negative page falls back to 0, so numbering is zero-based. For
        // example, page=-3 becomes 0 and page=2 stays 2.
        int page = Optional.ofNullable((Integer) environment.getArgument(PAGE_ARGUMENT)).filter(pageArgument -> pageArgument > 0).orElse(0);
        // The limit is treated the same way with a default of 20, so limit=0 or limit=-5 becomes
        // 20. PageRequest.of therefore never gets a size below 1, which it would reject.
        int limit = Optional.ofNullable((Integer) environment.getArgument(LIMIT_ARGUMENT)).filter(limitArgument -> limitArgument > 0).orElse(20);

        PageRequest pageable = PageRequest.of(page, limit);
        var accountPage = this.teamApplicationService.findAll(pageable);

        return this.toConnection(accountPage);
    }

    private Connection<TeamDTO> toConnection(Page<TeamDTO> teamPage) {
        List<Edge<TeamDTO>> edges = teamPage.stream()
                .map(teamDTO -> {
                    // The cursor encodes the type "Team" and the team's UUID, not a numeric
                    // offset, so it names the team rather than its position in the page.
                    String globalId = new Relay().toGlobalId("Team", teamDTO.id().toString());
                    ConnectionCursor cursor = new DefaultConnectionCursor(globalId);
                    return (Edge<TeamDTO>) new DefaultEdge<>(teamDTO, cursor);
                })
                .toList();

        // When the page is empty there is no first edge, so both start and end cursors stay null.
        ConnectionCursor startCursor = edges.stream().findFirst().map(Edge::getCursor).orElse(null);
        ConnectionCursor endCursor = null;
        if (!edges.isEmpty()) {
            endCursor = edges.get(edges.size() - 1).getCursor();
        }
        // The count is the total across all pages of the query, not the number of edges returned
        // here.
        var pageInfo = new PageInfoWithCount(startCursor, endCursor, teamPage.hasPrevious(), teamPage.hasNext(), teamPage.getTotalElements());
        return new DefaultConnection<>(edges, pageInfo);
    }
}
