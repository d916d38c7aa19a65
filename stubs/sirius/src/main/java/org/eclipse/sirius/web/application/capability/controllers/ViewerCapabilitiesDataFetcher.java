// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.application.capability.controllers;

import graphql.schema.DataFetchingEnvironment;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

/**
 * Answers Viewer.capabilities with an object of its own, under which the ViewerCapabilities fields are answered.
 */
@QueryDataFetcher(type = "Viewer", field = "capabilities")
public class ViewerCapabilitiesDataFetcher implements IDataFetcherWithFieldCoordinates<Object> {

    @Override
    public Object get(DataFetchingEnvironment environment) {
        return new Object();
    }
}
