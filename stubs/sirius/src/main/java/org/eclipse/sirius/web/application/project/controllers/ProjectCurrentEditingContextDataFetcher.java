// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.application.project.controllers;

import graphql.execution.DataFetcherResult;
import graphql.schema.DataFetchingEnvironment;

import java.util.Map;
import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.web.application.project.dto.ProjectDTO;
import org.eclipse.sirius.web.application.project.services.api.IProjectEditingContextService;

/**
 * Answers Project.currentEditingContext with the id of the project's editing context, which the EditingContext
 * fields receive as their source (and, in their local context, under "editingContextId").
 */
@QueryDataFetcher(type = "Project", field = "currentEditingContext")
public class ProjectCurrentEditingContextDataFetcher implements IDataFetcherWithFieldCoordinates<DataFetcherResult<String>> {

    private final IProjectEditingContextService projectEditingContextService;

    public ProjectCurrentEditingContextDataFetcher(IProjectEditingContextService projectEditingContextService) {
        this.projectEditingContextService = Objects.requireNonNull(projectEditingContextService);
    }

    @Override
    public DataFetcherResult<String> get(DataFetchingEnvironment environment) {
        ProjectDTO project = environment.getSource();
        String editingContextId = this.projectEditingContextService.getEditingContextId(project.id()).orElse(null);
        return DataFetcherResult.<String> newResult().data(editingContextId).localContext(Map.of("editingContextId", String.valueOf(editingContextId))).build();
    }
}
