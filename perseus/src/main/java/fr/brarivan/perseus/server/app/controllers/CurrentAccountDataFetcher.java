/*
 * Answers the Viewer currentAccount query by taking the id reported by the current-account
 * service, searching accounts with that id as a one-element list, and returning a matching
 * account.
 */
package fr.brarivan.perseus.server.app.controllers;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.perseus.server.common.services.api.ICurrentAccountService;

import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

/**
 * DataFetcher to let a Viewer query the current account.
 *
 */
@QueryDataFetcher(type = "Viewer", field = "currentAccount")
public class CurrentAccountDataFetcher implements IDataFetcherWithFieldCoordinates<Account> {

	private final ICurrentAccountService currentAccountService;
	private final IAccountSearchService accountSearchService;

	/**
	 * Contructor.
	 * 
	 * @param currentAccountService
	 *            Service retrieving current accountId.
	 * @param accountSearchService
	 *            service searching account by accountId
	 */
	public CurrentAccountDataFetcher(ICurrentAccountService currentAccountService, IAccountSearchService accountSearchService) {
		this.currentAccountService = Objects.requireNonNull(currentAccountService);
		this.accountSearchService = Objects.requireNonNull(accountSearchService);
	}

	/**
	 * List.of rejects null, so a null current account id fails before the search; findAny takes an
	 * arbitrary account if several match, and orElseThrow raises NoSuchElementException when none
	 * does, so the field resolves as an error rather than null.
	 */
	@Override
	public Account get(DataFetchingEnvironment environment) throws Exception {
		/* @formatter:off */
		return this.accountSearchService.findAllById(List.of(this.currentAccountService.getCurrentAccountId())).stream()
				.findAny()
				.orElseThrow();
		/* @formatter:on */
	}
}
