/*
 * Answers the Viewer checkIcons GraphQL query by reading the hashes argument as a list of strings
 * and returning whatever list the icon service's checkIcons produces for it.
 */
package fr.brarivan.perseus.server.app.controllers;

import fr.brarivan.perseus.server.services.api.IIconService;

import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

/**
 * DataFetcher to let a Viewer query the existence of icons on server.
 * 
 */
@QueryDataFetcher(type = "Viewer", field = "checkIcons")
public class CheckIconsDataFetcher implements IDataFetcherWithFieldCoordinates<List<String>> {

	private final IIconService iconService;

	public CheckIconsDataFetcher(IIconService iconService) {
		this.iconService = Objects.requireNonNull(iconService);
	}

	@Override
	public List<String> get(DataFetchingEnvironment environment) throws Exception {
		// The assignment is unchecked, so the element type is not verified here; if the argument
		// is absent, getArgument yields null and that null goes to the icon service as is.
		@SuppressWarnings("unchecked")
		List<String> hashes = environment.getArgument("hashes");
		return iconService.checkIcons(hashes);
	}
}
