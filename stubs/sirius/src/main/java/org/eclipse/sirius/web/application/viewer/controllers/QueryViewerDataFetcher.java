// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.application.viewer.controllers;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.web.application.viewer.services.api.IViewerProvider;

/**
 * Answers Query.viewer with the viewer of the viewer provider.
 */
@QueryDataFetcher(type = "Query", field = "viewer")
public class QueryViewerDataFetcher implements IDataFetcherWithFieldCoordinates<Object> {

    private final IViewerProvider viewerProvider;

    public QueryViewerDataFetcher(IViewerProvider viewerProvider) {
        this.viewerProvider = Objects.requireNonNull(viewerProvider);
    }

    @Override
    public Object get(DataFetchingEnvironment environment) {
        return this.viewerProvider.getViewer();
    }
}
