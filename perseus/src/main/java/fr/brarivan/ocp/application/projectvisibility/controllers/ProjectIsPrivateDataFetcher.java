/*
 * Resolves the isPrivate field of the GraphQL Project type. It takes the parent project that
 * GraphQL has already resolved and asks the visibility service about that project's id.
 */
package fr.brarivan.ocp.application.projectvisibility.controllers;

import fr.brarivan.ocp.application.projectvisibility.services.api.IProjectVisibilityApplicationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.web.application.project.dto.ProjectDTO;

@QueryDataFetcher(type = "Project", field = "isPrivate")
public class ProjectIsPrivateDataFetcher implements IDataFetcherWithFieldCoordinates<Boolean> {


	private IProjectVisibilityApplicationService projectVisibilityApplicationService;

	public ProjectIsPrivateDataFetcher(IProjectVisibilityApplicationService projectVisibilityApplicationService) {
		this.projectVisibilityApplicationService = Objects.requireNonNull(projectVisibilityApplicationService);
	}

	@Override
	public Boolean get(DataFetchingEnvironment environment) throws Exception {
		// The source is the parent Project object; assigning it here assumes it is a ProjectDTO,
		// so any other source type fails with ClassCastException.
		ProjectDTO project = environment.getSource();
		// The service's Boolean is returned as is, with the id passed unchanged.
		return this.projectVisibilityApplicationService.isPrivate(project.id());
	}
}
