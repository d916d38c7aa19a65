// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.core.graphql.dto;

import graphql.relay.ConnectionCursor;
import graphql.relay.DefaultPageInfo;

/**
 * Relay page info with the total number of elements.
 */
public class PageInfoWithCount extends DefaultPageInfo {

    private final long count;

    public PageInfoWithCount(ConnectionCursor startCursor, ConnectionCursor endCursor, boolean hasPreviousPage, boolean hasNextPage, long count) {
        super(startCursor, endCursor, hasPreviousPage, hasNextPage);
        this.count = count;
    }

    public long getCount() {
        return this.count;
    }
}
