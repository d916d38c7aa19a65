/*
 * Resolves the owners field of the GraphQL Project type. It takes the parent ProjectDTO supplied
 * as the field's source and returns the users that the project ownership application service
 * reports as owners of that project id.
 */
package fr.brarivan.ocp.application.projectownership.controllers;

import fr.brarivan.ocp.application.account.dto.UserDTO;
import fr.brarivan.ocp.application.projectownership.services.api.IProjectOwnershipApplicationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.web.application.project.dto.ProjectDTO;

/**
 * GraphQL data fetcher for Project.owners.
 * Returns the list of owners of a project.
 */
@QueryDataFetcher(type = "Project", field = "owners")
public class ProjectOwnersDataFetcher implements IDataFetcherWithFieldCoordinates<List<UserDTO>> {

    private final IProjectOwnershipApplicationService projectOwnershipApplicationService;

    public ProjectOwnersDataFetcher(IProjectOwnershipApplicationService projectOwnershipApplicationService) {
        this.projectOwnershipApplicationService = Objects.requireNonNull(projectOwnershipApplicationService);
    }

    @Override
    public List<UserDTO> get(DataFetchingEnvironment environment) throws Exception {
        // The source is the already-resolved Project object this field is nested under, so the
        // assignment assumes the parent resolver produced a ProjectDTO.
        ProjectDTO project = environment.getSource();
        return this.projectOwnershipApplicationService.findOwnersByProjectId(project.id());
    }
}
