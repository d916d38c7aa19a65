/*
 * Resolves the Viewer.userAuthTokens field by asking every registered token search service for the
 * current account's tokens and joining the results into one list. The account is taken from the
 * current-account service on each call, not from query arguments.
 */
package fr.brarivan.perseus.server.usersettings.app.controllers;

import fr.brarivan.perseus.server.common.services.api.ICurrentAccountService;
import fr.brarivan.perseus.server.usersettings.dto.UserAuthToken;
import fr.brarivan.perseus.server.usersettings.services.api.IUserAuthTokenSearchService;

import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

/**
 * Execute a query to fetch the user auth tokens of the current account.
 *
 */
@QueryDataFetcher(type = "Viewer", field = "userAuthTokens")
public class UserAuthTokensDataFetcher implements IDataFetcherWithFieldCoordinates<List<UserAuthToken>> {

	private final ICurrentAccountService currentAccountService;

	/**
	 * One service per token source; the list order decides the order of the merged result.
	 */
	private final List<IUserAuthTokenSearchService> userAuthTokenSearchServices;

	public UserAuthTokensDataFetcher(ICurrentAccountService currentAccountService, List<IUserAuthTokenSearchService> userAuthTokenSearchServices) {
		this.currentAccountService = Objects.requireNonNull(currentAccountService);
		this.userAuthTokenSearchServices = Objects.requireNonNull(userAuthTokenSearchServices);
	}

	@Override
	public List<UserAuthToken> get(DataFetchingEnvironment environment) throws Exception {
		UUID accountId = this.currentAccountService.getCurrentAccountId();
		
		// Tokens are joined service by service: services returning [a, b] and [c] give [a, b, c],
		// and no services give an empty, unmodifiable list. Duplicates are kept.
		var allUserAuthTokens = this.userAuthTokenSearchServices.stream()
			.flatMap(svc -> svc.getUserAuthTokens(accountId).stream())
			.toList();
		
		return allUserAuthTokens;
	}

}
