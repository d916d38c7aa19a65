/*
 * Resolves the Query field authenticationStrategies by returning the provider's list of strategies
 * as is, with no filtering of its own.
 */
package fr.brarivan.ocp.application.authentication.controller;

import fr.brarivan.ocp.application.authentication.dto.IAuthenticationStrategy;
import fr.brarivan.ocp.application.authentication.services.api.IAuthenticationStrategyProvider;

import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

/**
 * Data fetcher used to provide {@link IAuthenticationStrategy}.
 */
@MutationDataFetcher(type = "Query", field = "authenticationStrategies")
public class QueryAuthenticationStrategiesDataFetcher implements IDataFetcherWithFieldCoordinates<List<IAuthenticationStrategy>> {

    private final IAuthenticationStrategyProvider authenticationStrategiesService;

    /**
     * A null provider makes construction fail with a NullPointerException.
     */
    public QueryAuthenticationStrategiesDataFetcher(IAuthenticationStrategyProvider authenticationStrategiesService) {
        this.authenticationStrategiesService = Objects.requireNonNull(authenticationStrategiesService);
    }

    /**
     * The environment is not read, so every caller gets the same answer; the contents and order of
     * the list come entirely from the provider.
     */
    @Override
    public List<IAuthenticationStrategy> get(DataFetchingEnvironment environment) throws Exception {
        return this.authenticationStrategiesService.getAuthenticationStrategies();
    }
}
