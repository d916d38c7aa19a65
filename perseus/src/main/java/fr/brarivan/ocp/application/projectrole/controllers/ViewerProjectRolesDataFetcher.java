/*
 * Resolves the projectRoles field of the GraphQL Viewer type by returning the project roles listed
 * by the application service, already converted to DTOs. The fetch environment is never read, so
 * the result does not depend on arguments or on the parent Viewer object.
 */
package fr.brarivan.ocp.application.projectrole.controllers;

import fr.brarivan.ocp.application.projectrole.dto.ProjectRoleDTO;
import fr.brarivan.ocp.application.projectrole.services.api.IProjectRoleApplicationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

@QueryDataFetcher(type = "Viewer", field = "projectRoles")
public class ViewerProjectRolesDataFetcher implements IDataFetcherWithFieldCoordinates<List<ProjectRoleDTO>> {

	private final IProjectRoleApplicationService projectRoleApplicationService;

	public ViewerProjectRolesDataFetcher(IProjectRoleApplicationService projectRoleApplicationService) {
		// Fails at construction with NullPointerException if no service is supplied.
		this.projectRoleApplicationService = Objects.requireNonNull(projectRoleApplicationService);
	}

	@Override
	public List<ProjectRoleDTO> get(DataFetchingEnvironment environment) throws Exception {
		// An empty role store yields an empty list here.
		return this.projectRoleApplicationService.findAll();
	}
}
