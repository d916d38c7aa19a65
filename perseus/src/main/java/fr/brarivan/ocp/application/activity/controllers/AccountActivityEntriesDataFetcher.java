/*
 * Resolves the activityEntries field of an Account in GraphQL as a Relay connection. It reads the
 * first, last, after and before paging arguments and turns them into a page size and a keyset
 * scroll position on the entry id. It then asks the activity entry application service for that
 * window of the account's entries. Finally it wraps the window into edges with global-id cursors
 * plus page info.
 */
package fr.brarivan.ocp.application.activity.controllers;

import fr.brarivan.ocp.application.account.dto.AccountDTO;
import fr.brarivan.ocp.application.activity.dto.IActivityEntryDTO;
import fr.brarivan.ocp.application.activity.services.api.IActivityEntryApplicationService;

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
import org.springframework.data.jdbc.core.mapping.AggregateReference;

@QueryDataFetcher(type = "Account", field = "activityEntries")
public class AccountActivityEntriesDataFetcher implements IDataFetcherWithFieldCoordinates<Connection<IActivityEntryDTO>> {

    private static final String FIRST_ARGUMENT = "first";

    private static final String LAST_ARGUMENT = "last";

    private static final String AFTER_ARGUMENT = "after";

    private static final String BEFORE_ARGUMENT = "before";

    private final ILimitProvider limitProvider;

    private final IActivityEntryApplicationService activityEntryApplicationService;

    public AccountActivityEntriesDataFetcher(ILimitProvider limitProvider, IActivityEntryApplicationService activityEntryApplicationService) {
        this.limitProvider = Objects.requireNonNull(limitProvider);
        this.activityEntryApplicationService = Objects.requireNonNull(activityEntryApplicationService);
    }

    @Override
    public Connection<IActivityEntryDTO> get(DataFetchingEnvironment environment) throws Exception {
        // The source is the parent Account already resolved by GraphQL, since this fetcher is
        // bound to the Account type's activityEntries field.
        var account = (AccountDTO) environment.getSource();

        Optional<Integer> first = Optional.ofNullable(environment.getArgument(FIRST_ARGUMENT));
        Optional<Integer> last = Optional.ofNullable(environment.getArgument(LAST_ARGUMENT));
        Optional<String> after = Optional.ofNullable(environment.getArgument(AFTER_ARGUMENT));
        Optional<String> before = Optional.ofNullable(environment.getArgument(BEFORE_ARGUMENT));

        // 20 is the default page size; how first, last, after and before combine into the final
        // limit is left to the limit provider.
        int limit = this.limitProvider.getLimit(20, first, last, after, before);
        KeysetScrollPosition position = this.getPosition(after, before);

        Window<IActivityEntryDTO> accountActivityEntriesWindow = this.activityEntryApplicationService.findAccountActivityEntries(AggregateReference.to(account.id()), position, limit);

        return this.toConnection(accountActivityEntriesWindow);
    }

    /**
     * Only a lone cursor picks a direction: after alone scrolls forward from that entry, and
     * before alone scrolls backward. When both or neither are given, the initial keyset position
     * is returned. Cursors arrive as Relay global ids and are decoded back to the raw entry id
     * used as the key.
     */
    public KeysetScrollPosition getPosition(Optional<String> after, Optional<String> before) {
        KeysetScrollPosition position = ScrollPosition.keyset();
        if (after.isPresent() && before.isEmpty()) {
            String activityId = after.get();
            String cursorActivityId = new Relay().fromGlobalId(activityId).getId();
            position = ScrollPosition.forward(Map.of("id", cursorActivityId));
        } else if (before.isPresent() && after.isEmpty()) {
            String activityId = before.get();
            String cursorActivityId = new Relay().fromGlobalId(activityId).getId();
            position = ScrollPosition.backward(Map.of("id", cursorActivityId));
        }
        return position;
    }

    private Connection<IActivityEntryDTO> toConnection(Window<IActivityEntryDTO> window) {
        List<Edge<IActivityEntryDTO>> edges = window.stream()
                .map(activityEntryDTO -> {
                    // Each cursor is the Relay global id of type ActivityEntry, the same form
                    // getPosition decodes, so an endCursor sent back as after resumes right after
                    // that entry.
                    var globalId = new Relay().toGlobalId("ActivityEntry", activityEntryDTO.id().toString());
                    var cursor = new DefaultConnectionCursor(globalId);
                    return (Edge<IActivityEntryDTO>) new DefaultEdge<>(activityEntryDTO, cursor);
                }).toList();

        // On an empty window both startCursor and endCursor stay null.
        ConnectionCursor startCursor = edges.stream()
                .findFirst()
                .map(Edge::getCursor)
                .orElse(null);

        ConnectionCursor endCursor = null;
        if (!edges.isEmpty()) {
            endCursor = edges.get(edges.size() - 1).getCursor();
        }

        // The previous and next flags come straight from the window, so their accuracy depends on
        // how the service built it.
        var pageInfo = new PageInfoWithCount(startCursor, endCursor, window.hasPrevious(), window.hasNext(), window.size());
        return new DefaultConnection<>(edges, pageInfo);
    }

}
