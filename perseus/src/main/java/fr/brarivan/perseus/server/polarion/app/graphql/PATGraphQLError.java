/*
 * Reports a GraphQL data-fetching error that also carries a friend key and a host name as
 * extensions, so a client can tell which friend and host the failure concerns. The message, friend
 * key and host name are required, while the source location may be null.
 */
package fr.brarivan.perseus.server.polarion.app.graphql;

import graphql.ErrorClassification;
import graphql.ErrorType;
import graphql.GraphQLError;
import graphql.language.SourceLocation;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class PATGraphQLError implements GraphQLError {

    private static final long serialVersionUID = 1265425731001468295L;

    private final String message;

    private final String friendKey;

    private final String hostName;

    private final SourceLocation sourceLocation;

    public PATGraphQLError(String message, String friendKey, String hostName, SourceLocation sourceLocation) {
        this.message = Objects.requireNonNull(message);
        this.hostName = Objects.requireNonNull(hostName);
        this.friendKey = Objects.requireNonNull(friendKey);
        this.sourceLocation = sourceLocation;
    }

    @Override
    public String getMessage() {
        return this.message;
    }

    @Override
    public List<SourceLocation> getLocations() {
        // Collections.singletonList accepts null, so a null sourceLocation is mapped to an
        // empty list instead of a one-element list that holds null.
        return this.sourceLocation == null ? Collections.emptyList() : Collections.singletonList(this.sourceLocation);
    }

    @Override
    public ErrorClassification getErrorType() {
        // Every instance gets the same classification, whatever caused it.
        return ErrorType.DataFetchingException;
    }

    @Override
    public Map<String, Object> getExtensions() {
        // Map.of throws on null values, so the constructor's null checks on friendKey and hostName
        // are what keep this call from failing.
        return Map.of(
                "friend.key", this.friendKey,
                "auth.hostName", this.hostName
            );
    }

}
