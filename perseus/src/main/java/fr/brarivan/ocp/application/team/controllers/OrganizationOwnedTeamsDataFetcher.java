/*
 * Resolves an organization's ownedTeams field as a Relay-style connection. get reads the parent
 * OrganizationDTO and the paging and filter arguments, turns the cursors into a keyset scroll
 * position, asks the limit provider for a page size and queries the team service by organization
 * name. toConnection then wraps the returned window in edges whose cursors are Team global ids, so
 * a cursor from one page can be passed back as after or before to fetch the next.
 */
package fr.brarivan.ocp.application.team.controllers;

import fr.brarivan.ocp.application.organization.dto.OrganizationDTO;
import fr.brarivan.ocp.application.team.dto.TeamDTO;
import fr.brarivan.ocp.application.team.services.api.IOrganizationTeamApplicationService;

import graphql.relay.Connection;
import graphql.relay.ConnectionCursor;
import graphql.relay.DefaultConnection;
import graphql.relay.DefaultConnectionCursor;
import graphql.relay.DefaultEdge;
import graphql.relay.Edge;
import graphql.relay.Relay;
import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.core.graphql.dto.PageInfoWithCount;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.web.application.pagination.services.api.ILimitProvider;
import org.eclipse.sirius.web.domain.pagination.Window;
import org.springframework.data.domain.KeysetScrollPosition;
import org.springframework.data.domain.ScrollPosition;

@QueryDataFetcher(type = "Organization", field = "ownedTeams")
public class OrganizationOwnedTeamsDataFetcher implements IDataFetcherWithFieldCoordinates<Connection<TeamDTO>> {

    /**
     * These names are the standard Relay connection arguments and must match the arguments
     * declared on the ownedTeams field.
     */
    private static final String FIRST_ARGUMENT = "first";

    private static final String LAST_ARGUMENT = "last";

    private static final String AFTER_ARGUMENT = "after";

    private static final String BEFORE_ARGUMENT = "before";

    private static final String FILTER_ARGUMENT = "filter";

    private final IOrganizationTeamApplicationService organizationTeamApplicationService;

    private final ILimitProvider limitProvider;

    public OrganizationOwnedTeamsDataFetcher(IOrganizationTeamApplicationService organizationTeamApplicationService,
            ILimitProvider limitProvider) {
        this.organizationTeamApplicationService = Objects.requireNonNull(organizationTeamApplicationService);
        this.limitProvider = Objects.requireNonNull(limitProvider);
    }

    @Override
    public Connection<TeamDTO> get(DataFetchingEnvironment environment) throws Exception {
        // The source is the parent object being resolved, so this fetcher only works beneath an
        // Organization whose value is an OrganizationDTO.
        OrganizationDTO organization = environment.getSource();
        // Absent arguments become empty Optionals, which lets getPosition and the limit provider
        // tell "not given" apart from a given value.
        Optional<Integer> first = Optional.ofNullable(environment.getArgument(FIRST_ARGUMENT));
        Optional<Integer> last = Optional.ofNullable(environment.getArgument(LAST_ARGUMENT));
        Optional<String> after = Optional.ofNullable(environment.getArgument(AFTER_ARGUMENT));
        Optional<String> before = Optional.ofNullable(environment.getArgument(BEFORE_ARGUMENT));
        // A missing filter becomes an empty map, so the service always receives a non-null filter.
        Map<String, Object> filter = Optional.<Map<String, Object>>ofNullable(environment.getArgument(FILTER_ARGUMENT)).orElseGet(Map::of);

        var position = getPosition(after, before);
        // 20 is passed along with all four paging arguments; the provider decides the final page
        // size from them.
        var limit = limitProvider.getLimit(20, first, last, after, before);

        // Teams are looked up by the organization's name rather than its id.
        var teamPage = this.organizationTeamApplicationService.findOwnedTeams(organization.name(), position, limit, filter);

        return toConnection(teamPage);
    }

    /**
     * Builds the keyset position from the Relay cursors. With only after set, the position moves
     * forward from the decoded team id; with only before set, it moves backward from it. When both
     * or neither are given, the initial keyset position is kept, so conflicting cursors are
     * ignored rather than rejected.
     */
    private KeysetScrollPosition getPosition(Optional<String> after, Optional<String> before) {
        KeysetScrollPosition position = ScrollPosition.keyset();
        if (after.isPresent() && before.isEmpty()) {
            String teamId = after.get();
            // The cursor is a Relay global id; fromGlobalId strips the type name and keeps the raw
            // team id that the keyset is keyed on under "id".
            String cursorTeamId = new Relay().fromGlobalId(teamId).getId();
            position = ScrollPosition.forward(Map.of("id", cursorTeamId));
        } else if (before.isPresent() && after.isEmpty()) {
            String teamId = before.get();
            String cursorTeamId = new Relay().fromGlobalId(teamId).getId();
            position = ScrollPosition.backward(Map.of("id", cursorTeamId));
        }
        return position;
    }

    /**
     * Turns a window of teams into a connection. Each edge's cursor is the team's Relay global id
     * built from the type name "Team" and the team id, matching what getPosition decodes. For a
     * window of teams a, b, c, the start cursor is a's global id, the end cursor is c's, and the
     * count is 3.
     */
    private Connection<TeamDTO> toConnection(Window<TeamDTO> window) {
        List<Edge<TeamDTO>> edges = window.stream().map(teamDTO -> {
            String globalId = new Relay().toGlobalId("Team", teamDTO.id().toString());
            ConnectionCursor cursor = new DefaultConnectionCursor(globalId);
            // The cast widens DefaultEdge to Edge so toList yields the List<Edge<TeamDTO>> that
            // DefaultConnection expects.
            return (Edge<TeamDTO>) new DefaultEdge<>(teamDTO, cursor);
        }).toList();
        // On an empty window both start and end cursors stay null.
        ConnectionCursor startCursor = edges.stream().findFirst().map(Edge::getCursor).orElse(null);
        ConnectionCursor endCursor = null;
        if (!edges.isEmpty()) {
            endCursor = edges.get(edges.size() - 1).getCursor();
        }
        // Previous and next flags come from the window, and the count is the size of this window,
        // not the total number of teams.
        var pageInfo = new PageInfoWithCount(startCursor, endCursor, window.hasPrevious(), window.hasNext(), window.size());
        return new DefaultConnection<>(edges, pageInfo);
    }
}
