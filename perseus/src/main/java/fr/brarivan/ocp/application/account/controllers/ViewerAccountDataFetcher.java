/*
 * Resolves the Viewer.account field by looking up one account through the search service using the
 * username argument, and returns null when no account matches.
 */
package fr.brarivan.ocp.application.account.controllers;

import fr.brarivan.ocp.application.account.dto.AccountDTO;
import fr.brarivan.ocp.application.account.services.api.IAccountSearchApplicationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

/**
 * Controller used to obtain a specific account by its username.
 *
 *
 */
@QueryDataFetcher(type = "Viewer", field = "account")
public class ViewerAccountDataFetcher implements IDataFetcherWithFieldCoordinates<AccountDTO> {

    /**
     * Name of the field argument that carries the username to look up.
     */
    private static final String USERNAME_ARGUMENT = "username";

    private final IAccountSearchApplicationService accountSearchApplicationService;

    public ViewerAccountDataFetcher(IAccountSearchApplicationService accountSearchApplicationService) {
        this.accountSearchApplicationService = Objects.requireNonNull(accountSearchApplicationService);
    }

    @Override
    public AccountDTO get(DataFetchingEnvironment environment) throws Exception {
        // getArgument returns null when the argument is absent, and that null is passed straight
        // to the search service.
        String username = environment.getArgument(USERNAME_ARGUMENT);
        // An empty Optional becomes null, so an unknown username gives a null field instead of a
        // GraphQL error.
        return this.accountSearchApplicationService.findByUsername(username).orElse(null);
    }
}
