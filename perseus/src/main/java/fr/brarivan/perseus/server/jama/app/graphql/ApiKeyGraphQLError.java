/*
 * Tells a GraphQL client that a friend API key is needed for a host, and hands it the friend key
 * and host name as error extensions. All values are fixed when the error is built.
 */
package fr.brarivan.perseus.server.jama.app.graphql;

import graphql.ErrorClassification;
import graphql.ErrorType;
import graphql.GraphQLError;
import graphql.language.SourceLocation;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * GraphQL error notifying the client that it needs to supply a friend API key
 * for the given host.
 */
public class ApiKeyGraphQLError implements GraphQLError {

    private static final long serialVersionUID = 1265425731001468295L;

    private final String message;

    private final String friendKey;

    private final String hostName;

    private final SourceLocation sourceLocation;

    public ApiKeyGraphQLError(String message, String friendKey, String hostName,
            SourceLocation sourceLocation) {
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
        return Collections.singletonList(this.sourceLocation);
    }

    @Override
    public ErrorClassification getErrorType() {
        // Classed as a data-fetching error, the same category graphql-java uses for resolver
        // failures.
        return ErrorType.DataFetchingException;
    }

    @Override
    public Map<String, Object> getExtensions() {
        // Map.of throws on null values, so the constructor's non-null checks on friendKey and
        // hostName are what let this call succeed; the two keys name the entries in the error's
        // extensions.
        return Map.of("friend.key", friendKey, "auth.hostName", hostName);
    }
}
