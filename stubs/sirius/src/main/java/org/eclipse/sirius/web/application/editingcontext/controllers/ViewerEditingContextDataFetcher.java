// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.application.editingcontext.controllers;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.core.api.IEditingContext;
import org.eclipse.sirius.components.core.api.IEditingContextSearchService;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

/**
 * Answers Viewer.editingContext(editingContextId) with the id of the editing context, which the EditingContext
 * fields receive as their source, or null for an unknown one.
 */
@QueryDataFetcher(type = "Viewer", field = "editingContext")
public class ViewerEditingContextDataFetcher implements IDataFetcherWithFieldCoordinates<String> {

    private final IEditingContextSearchService editingContextSearchService;

    public ViewerEditingContextDataFetcher(IEditingContextSearchService editingContextSearchService) {
        this.editingContextSearchService = Objects.requireNonNull(editingContextSearchService);
    }

    @Override
    public String get(DataFetchingEnvironment environment) {
        String editingContextId = environment.getArgument("editingContextId");
        return this.editingContextSearchService.findById(editingContextId).map(IEditingContext::getId).orElse(null);
    }
}
