// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.application.project.controllers;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.web.application.project.dto.ProjectDTO;
import org.eclipse.sirius.web.application.project.services.api.IProjectSearchApplicationService;

/**
 * Answers Viewer.project(projectId), or null for a project that cannot be found.
 */
@QueryDataFetcher(type = "Viewer", field = "project")
public class ViewerProjectDataFetcher implements IDataFetcherWithFieldCoordinates<ProjectDTO> {

    private final IProjectSearchApplicationService projectSearchApplicationService;

    public ViewerProjectDataFetcher(IProjectSearchApplicationService projectSearchApplicationService) {
        this.projectSearchApplicationService = Objects.requireNonNull(projectSearchApplicationService);
    }

    @Override
    public ProjectDTO get(DataFetchingEnvironment environment) {
        String projectId = environment.getArgument("projectId");
        return this.projectSearchApplicationService.findById(projectId).orElse(null);
    }
}
