package fr.brarivan.ocp.application.capabilities.controllers;

import graphql.schema.DataFetchingEnvironment;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

/**
 * Data fetcher associated with the field "ViewerCapabilities.accounts".
 * 
 */
@QueryDataFetcher(type = "ViewerCapabilities", field = "accounts")
public class ViewerCapabilitiesAccountsDataFetcher implements IDataFetcherWithFieldCoordinates<Object> {

	/**
	 * Returns a fresh marker object with no state.
	 */
	@Override
	public Object get(DataFetchingEnvironment environment) throws Exception {
		// The value only has to be non-null so that the nested account capability fields get
		// resolved.
		return new Object();
	}

}
