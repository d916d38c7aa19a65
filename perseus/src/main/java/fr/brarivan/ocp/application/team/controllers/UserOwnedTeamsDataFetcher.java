/*
 * Resolves the `ownedTeams` field of a GraphQL `User` into a Relay connection of teams. `get`
 * reads the paging arguments and an optional filter map from the environment. It turns an `after`
 * or `before` cursor into a keyset scroll position on `id` and asks the limit provider for the
 * page size. It then passes the parent user's username to the user team application service. The
 * returned window goes through `toConnection`, which gives each team a global-id cursor. Those
 * cursors are the ones `getPosition` decodes on the next request, so both methods must agree on
 * the encoding.
 */
package fr.brarivan.ocp.application.team.controllers;

import fr.brarivan.ocp.application.account.dto.UserDTO;
import fr.brarivan.ocp.application.team.dto.TeamDTO;
import fr.brarivan.ocp.application.team.services.api.IUserTeamApplicationService;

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

/**
 * The data fetcher of the teams the user is the owner.
 *
 */
@QueryDataFetcher(type = "User", field = "ownedTeams")
public class UserOwnedTeamsDataFetcher implements IDataFetcherWithFieldCoordinates<Connection<TeamDTO>> {

	private static final String FIRST_ARGUMENT = "first";

	private static final String LAST_ARGUMENT = "last";

	private static final String AFTER_ARGUMENT = "after";

	private static final String BEFORE_ARGUMENT = "before";

	private static final String FILTER_ARGUMENT = "filter";

	private final IUserTeamApplicationService userTeamApplicationService;

	private final ILimitProvider limitProvider;

	public UserOwnedTeamsDataFetcher(IUserTeamApplicationService userTeamApplicationService, ILimitProvider limitProvider) {
		this.userTeamApplicationService = Objects.requireNonNull(userTeamApplicationService);
		this.limitProvider = Objects.requireNonNull(limitProvider);
	}

	@Override
	public Connection<TeamDTO> get(DataFetchingEnvironment environment) throws Exception {
		// The source is the parent `User` object already resolved by GraphQL, so it is cast to
		// `UserDTO`; only its username is used.
		UserDTO user = environment.getSource();
		Optional<Integer> first = Optional.ofNullable(environment.getArgument(FIRST_ARGUMENT));
		Optional<Integer> last = Optional.ofNullable(environment.getArgument(LAST_ARGUMENT));
		Optional<String> after = Optional.ofNullable(environment.getArgument(AFTER_ARGUMENT));
		Optional<String> before = Optional.ofNullable(environment.getArgument(BEFORE_ARGUMENT));
		// An absent filter becomes an empty immutable map, so the service never receives a null
		// filter.
		Map<String, Object> filter = Optional.ofNullable(environment.<Map<String, Object>>getArgument(FILTER_ARGUMENT)).orElseGet(Map::of);

		KeysetScrollPosition position = this.getPosition(after, before);
		// The value 20 is passed to the limit provider together with the raw paging arguments, and
		// the provider decides the final page size.
		int limit = this.limitProvider.getLimit(20, first, last, after, before);

		Window<TeamDTO> teamPage = this.userTeamApplicationService.findOwnedTeams(user.username(), position, limit, filter);
		return this.toConnection(teamPage);
	}

	/**
	 * Builds a keyset position only when exactly one of `after` and `before` is present. If both
	 * or neither are present, the initial keyset position is returned, so the page starts from the
	 * beginning. For example, an `after` cursor built by `toGlobalId("Team", "abc")` decodes to
	 * `abc` and gives `forward({id: abc})`.
	 */
	private KeysetScrollPosition getPosition(Optional<String> after, Optional<String> before) {
		KeysetScrollPosition position = ScrollPosition.keyset();
		if (after.isPresent() && before.isEmpty()) { // scroll forward
			String teamId = after.get();
			// The Relay cursor is decoded back to the raw team id, and its type part is dropped;
			// the key name `id` must match the key the ownership query scrolls on.
			String cursorTeamId = new Relay().fromGlobalId(teamId).getId();
			position = ScrollPosition.forward(Map.of("id", cursorTeamId));
		} else if (before.isPresent() && after.isEmpty()) { // scroll backward
			String teamId = before.get();
			String cursorTeamId = new Relay().fromGlobalId(teamId).getId();
			position = ScrollPosition.backward(Map.of("id", cursorTeamId));
		}
		return position;
	}


	/**
	 * Each team's cursor is `toGlobalId("Team", id)`, the same format `getPosition` decodes, so
	 * cursors from one page can be sent back as `after` or `before`.
	 */
	private Connection<TeamDTO> toConnection(Window<TeamDTO> window) {
		List<Edge<TeamDTO>> edges = window.stream()
			.map(teamDTO -> {
				String globalId = new Relay().toGlobalId("Team", teamDTO.id().toString()); // Build the Relay global identifier
				ConnectionCursor cursor = new DefaultConnectionCursor(globalId);
				return (Edge<TeamDTO>) new DefaultEdge<>(teamDTO, cursor);
			})
			.toList();

		// On an empty window both the start and end cursors stay null.
		ConnectionCursor startCursor = edges.stream()
			.findFirst()
			.map(Edge::getCursor)
			.orElse(null);
		ConnectionCursor endCursor = null;
		if (!edges.isEmpty()) {
			endCursor = edges.get(edges.size() - 1).getCursor();
		}
		// `hasPrevious` and `hasNext` are copied from the window, and the count is the number of
		// teams in this window, not a total across pages.
		var pageInfo = new PageInfoWithCount(startCursor, endCursor, window.hasPrevious(), window.hasNext(), window.size());
		return new DefaultConnection<>(edges, pageInfo);
	}
}
