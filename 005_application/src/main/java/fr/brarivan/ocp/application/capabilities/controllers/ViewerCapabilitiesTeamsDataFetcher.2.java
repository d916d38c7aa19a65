package fr.brarivan.ocp.application.capabilities.controllers;

import graphql.schema.DataFetchingEnvironment;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

/**
 * Data fetcher associated with the field "ViewerCapabilities.teams".
 * 
 */
@QueryDataFetcher(type = "ViewerCapabilities", field = "teams")
public class ViewerCapabilitiesTeamsDataFetcher implements IDataFetcherWithFieldCoordinates<Object> {

	/**
	 * Returns a fresh marker object with no state.
	 */
	@Override
	public Object get(DataFetchingEnvironment environment) throws Exception {
		// The value only has to be non-null so that the nested team capability fields get
		// resolved.
		return new Object();
	}

}
