// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.application.editingcontext.controllers;

import graphql.schema.DataFetchingEnvironment;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

/**
 * Answers EditingContext.id: the source of the EditingContext fields is the id itself.
 */
@QueryDataFetcher(type = "EditingContext", field = "id")
public class EditingContextIdDataFetcher implements IDataFetcherWithFieldCoordinates<String> {

    @Override
    public String get(DataFetchingEnvironment environment) {
        return environment.getSource();
    }
}
