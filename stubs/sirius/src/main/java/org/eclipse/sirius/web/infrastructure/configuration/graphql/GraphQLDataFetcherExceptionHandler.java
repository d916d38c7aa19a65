// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.infrastructure.configuration.graphql;

import graphql.execution.DataFetcherExceptionHandler;
import graphql.execution.DataFetcherExceptionHandlerParameters;
import graphql.execution.DataFetcherExceptionHandlerResult;
import graphql.execution.SimpleDataFetcherExceptionHandler;

import java.util.concurrent.CompletableFuture;

/**
 * Turns the exception of a data fetcher into a GraphQL error of the response, as graphql-java does by default.
 */
public class GraphQLDataFetcherExceptionHandler implements DataFetcherExceptionHandler {

    private final DataFetcherExceptionHandler delegate = new SimpleDataFetcherExceptionHandler();

    @Override
    public CompletableFuture<DataFetcherExceptionHandlerResult> handleException(DataFetcherExceptionHandlerParameters handlerParameters) {
        return this.delegate.handleException(handlerParameters);
    }
}
