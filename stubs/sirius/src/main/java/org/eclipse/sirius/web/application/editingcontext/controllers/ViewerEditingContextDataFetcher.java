// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.application.editingcontext.controllers;

import graphql.execution.DataFetcherResult;
import graphql.schema.DataFetchingEnvironment;

import java.util.Map;
import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.core.api.IEditingContext;
import org.eclipse.sirius.components.core.api.IEditingContextSearchService;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

/**
 * Answers Viewer.editingContext(editingContextId) with the id of the editing context, which the EditingContext
 * fields receive as their source (and, in their local context, under "editingContextId"), or null for an unknown one.
 */
@QueryDataFetcher(type = "Viewer", field = "editingContext")
public class ViewerEditingContextDataFetcher implements IDataFetcherWithFieldCoordinates<DataFetcherResult<String>> {

    private final IEditingContextSearchService editingContextSearchService;

    public ViewerEditingContextDataFetcher(IEditingContextSearchService editingContextSearchService) {
        this.editingContextSearchService = Objects.requireNonNull(editingContextSearchService);
    }

    @Override
    public DataFetcherResult<String> get(DataFetchingEnvironment environment) {
        String editingContextId = environment.getArgument("editingContextId");
        String found = this.editingContextSearchService.findById(editingContextId).map(IEditingContext::getId).orElse(null);
        return DataFetcherResult.<String> newResult().data(found).localContext(Map.of("editingContextId", String.valueOf(found))).build();
    }
}
