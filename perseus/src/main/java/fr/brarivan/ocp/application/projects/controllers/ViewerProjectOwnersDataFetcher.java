/*
 * Resolves the projectOwners field of the GraphQL Viewer type by delegating to the project owner
 * service; neither the field arguments nor the source object are read.
 */
package fr.brarivan.ocp.application.projects.controllers;

import fr.brarivan.ocp.application.projects.services.api.IProjectOwnerApplicationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

/**
 * Data fetcher used to retrieve the list of users/organizations which can own a new project.
 */
@QueryDataFetcher(type = "Viewer", field = "projectOwners")
public class ViewerProjectOwnersDataFetcher implements IDataFetcherWithFieldCoordinates<List<Object>> {

    private final IProjectOwnerApplicationService projectOwnerApplicationService;

    public ViewerProjectOwnersDataFetcher(IProjectOwnerApplicationService projectOwnerApplicationService) {
        this.projectOwnerApplicationService = Objects.requireNonNull(projectOwnerApplicationService);
    }

    @Override
    public List<Object> get(DataFetchingEnvironment environment) throws Exception {
        // Elements are user DTOs and organization DTOs mixed in one list, which is why the field
        // is typed as List<Object>.
        return this.projectOwnerApplicationService.findProjectOwners();
    }
}
