package fr.brarivan.ocp.application.account.dto;

import graphql.relay.DefaultConnection;
import graphql.relay.Edge;
import graphql.relay.PageInfo;

import java.util.List;

/**
 * A paginated list of accounts with the active count.
 * <p>
 * This class extends the standard relay connection to include additional metadata like the number of active accounts.
 * </p>
 *
 */
public class AccountsConnection extends DefaultConnection<AccountDTO> {
    /**
     * Number of enabled accounts overall, computed independently of the edges in this page.
     */
    private final long activeCount;

    /**
     * The active count is passed in separately because the relay base class only stores edges and
     * page info.
     */
    public AccountsConnection(List<Edge<AccountDTO>> edges, PageInfo pageInfo, long activeCount) {
        super(edges, pageInfo);
        this.activeCount = activeCount;
    }

    public long getActiveCount() {
        return activeCount;
    }
}
