/*
 * Resolves the Viewer.accounts field as a Relay connection paged by keyset on the account
 * username. get reads the paging and filter arguments, turns the after or before cursor into a
 * scroll position, obtains a limit from the limit provider and fetches one window of accounts from
 * the search service. toConnection then wraps each account in an edge whose cursor is the Relay
 * global id of its username, so a cursor returned to the client decodes back to a username in
 * getPosition on the next request.
 */
package fr.brarivan.ocp.application.account.controllers;

import fr.brarivan.ocp.application.account.dto.AccountDTO;
import fr.brarivan.ocp.application.account.dto.AccountsConnection;
import fr.brarivan.ocp.application.account.services.api.AccountWindow;
import fr.brarivan.ocp.application.account.services.api.IAccountSearchApplicationService;

import graphql.relay.Connection;
import graphql.relay.ConnectionCursor;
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
import org.springframework.data.domain.KeysetScrollPosition;
import org.springframework.data.domain.ScrollPosition;

/**
 * Controller used to obtain the accounts.
 *
 *
 */
@QueryDataFetcher(type = "Viewer", field = "accounts")
public class ViewerAccountsDataFetcher implements IDataFetcherWithFieldCoordinates<Connection<AccountDTO>> {

    private static final String FIRST_ARGUMENT = "first";

    private static final String LAST_ARGUMENT = "last";

    private static final String AFTER_ARGUMENT = "after";

    private static final String BEFORE_ARGUMENT = "before";

    private static final String FILTER_ARGUMENT = "filter";

    private final ILimitProvider limitProvider;

    private final IAccountSearchApplicationService accountSearchApplicationService;

    public ViewerAccountsDataFetcher(ILimitProvider limitProvider,
            IAccountSearchApplicationService accountSearchApplicationService) {
        this.limitProvider = Objects.requireNonNull(limitProvider);
        this.accountSearchApplicationService = Objects.requireNonNull(accountSearchApplicationService);
    }

    @Override
    public Connection<AccountDTO> get(DataFetchingEnvironment environment) throws Exception {
        Optional<Integer> first = Optional.ofNullable(environment.getArgument(FIRST_ARGUMENT));
        Optional<Integer> last = Optional.ofNullable(environment.getArgument(LAST_ARGUMENT));
        Optional<String> after = Optional.ofNullable(environment.getArgument(AFTER_ARGUMENT));
        Optional<String> before = Optional.ofNullable(environment.getArgument(BEFORE_ARGUMENT));
        // A missing filter becomes an empty map, so the search service never receives null.
        Map<String, Object> filter = Optional.<Map<String, Object>>ofNullable(environment.getArgument(FILTER_ARGUMENT)).orElseGet(Map::of);

        KeysetScrollPosition position = this.getPosition(after, before);

        // 20 is handed to the provider as the default page size; the provider also receives the
        // first, last, after and before arguments when deriving the limit.
        int limit = this.limitProvider.getLimit(20, first, last, after, before);

        AccountWindow accountPage = this.accountSearchApplicationService.findAll(position, limit, filter);
        return this.toConnection(accountPage);
    }

    /**
     * Builds the keyset position from the cursors: after alone scrolls forward from the decoded
     * username, before alone scrolls backward from it, and with both or neither set the initial
     * keyset position is used. For example, a cursor created as toGlobalId("Account", "alice")
     * decodes to id "alice", giving a forward position keyed on username "alice".
     */
    public KeysetScrollPosition getPosition(Optional<String> after, Optional<String> before) {
        KeysetScrollPosition position = ScrollPosition.keyset();
        if (after.isPresent() && before.isEmpty()) {
            String projectId = after.get();
            // fromGlobalId base64-decodes the cursor and drops its type prefix, so cursorProjectId
            // holds the account username.
            String cursorProjectId = new Relay().fromGlobalId(projectId).getId();
            // The key must match the username property the window is ordered by, or the keyset
            // scroll cannot resume.
            position = ScrollPosition.forward(Map.<String, Object>of("username", cursorProjectId));
        } else if (before.isPresent() && after.isEmpty()) {
            String projectId = before.get();
            String cursorProjectId = new Relay().fromGlobalId(projectId).getId();
            position = ScrollPosition.backward(Map.<String, Object>of("username", cursorProjectId));
        }
        return position;
    }

    /**
     * Converts a window of accounts into a connection whose edges keep the window's order.
     */
    private Connection<AccountDTO> toConnection(AccountWindow accountWindow) {
        List<Edge<AccountDTO>> edges = accountWindow.window().stream().map(accountDTO -> {
            // The cursor encodes the username, the same key getPosition reads back, which keeps
            // paging consistent in both directions.
            String globalId = new Relay().toGlobalId("Account", accountDTO.username());
            ConnectionCursor cursor = new DefaultConnectionCursor(globalId);

            return (Edge<AccountDTO>) new DefaultEdge<>(accountDTO, cursor);
        })
         .toList();

        // An empty window gives null start and end cursors.
        ConnectionCursor startCursor = edges.stream()
                .findFirst()
                .map(Edge::getCursor)
                .orElse(null);

        ConnectionCursor endCursor = null;
        if (!edges.isEmpty()) {
            endCursor = edges.get(edges.size() - 1).getCursor();
        }

        // hasPrevious and hasNext come from the scroll window itself, while the total count is
        // supplied separately by the search service.
        var pageInfo = new PageInfoWithCount(startCursor, endCursor, accountWindow.window().hasPrevious(), accountWindow.window().hasNext(), accountWindow.totalCount());
        // The active account count is carried beside the edges and page info in the connection.
        return new AccountsConnection(edges, pageInfo, accountWindow.activeCount());
    }
}
