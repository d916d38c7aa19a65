/*
 * Resolves the GraphQL field owners on the Project type: the project being resolved arrives as the
 * fetcher's source, its id is handed to the ownership application service, and the list that
 * service returns becomes the field value.
 */
package fr.brarivan.ocp.application.projectownership.controllers;

import fr.brarivan.ocp.application.projectownership.services.api.IProjectOwnershipApplicationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.web.application.project.dto.ProjectDTO;

@QueryDataFetcher(type = "Project", field = "owners")
public class ProjectOwnersDataFetcher implements IDataFetcherWithFieldCoordinates<List<Object>> {

    private final IProjectOwnershipApplicationService projectOwnershipApplicationService;

    public ProjectOwnersDataFetcher(IProjectOwnershipApplicationService projectOwnershipApplicationService) {
        this.projectOwnershipApplicationService = Objects.requireNonNull(projectOwnershipApplicationService);
    }

    @Override
    public List<Object> get(DataFetchingEnvironment env) throws Exception {
        // The parent resolver's result is the source, and the generic getSource assignment casts
        // it, so any source that is not a ProjectDTO fails here with a ClassCastException.
        ProjectDTO project = env.getSource();
        return projectOwnershipApplicationService.findOwnersByProjectId(project.id());
    }
}
