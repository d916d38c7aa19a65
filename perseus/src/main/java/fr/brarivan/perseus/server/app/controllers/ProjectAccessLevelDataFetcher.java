/*
 * Resolves Project.accessLevel to the strongest access level that the project access level service
 * grants for the source project. It checks ADMIN, then WRITE, then READ, and answers NONE when
 * none is granted.
 */
package fr.brarivan.perseus.server.app.controllers;

import fr.brarivan.perseus.server.common.services.api.IProjectAccessLevelService;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.web.application.project.dto.ProjectDTO;

/**
 * Retrieve the access level regarding the project given as source. Query field {@code accessLevel} on
 * type {@code Project}.
 */
@QueryDataFetcher(type = "Project", field = "accessLevel")
public class ProjectAccessLevelDataFetcher implements IDataFetcherWithFieldCoordinates<String> {

	private final IProjectAccessLevelService projectAccessLevelService;
	
	public ProjectAccessLevelDataFetcher(IProjectAccessLevelService projectAccessLevelService) {
		this.projectAccessLevelService = Objects.requireNonNull(projectAccessLevelService);
	}
	
	@Override
	public String get(DataFetchingEnvironment environment) throws Exception {
		ProjectDTO project = environment.getSource();
        String projectId = project.id();
        // Fallback returned when every check below fails.
        String res = "NONE";

        // Checks run from highest to lowest and stop at the first grant, so a project granted both
        // WRITE and READ reports WRITE. Reordering the checks would change the answer.
        if (projectAccessLevelService.hasAccessLevel(projectId, "ADMIN")) {
            res = "ADMIN";
        } else if (projectAccessLevelService.hasAccessLevel(projectId, "WRITE")) {
            res = "WRITE";
        } else if (projectAccessLevelService.hasAccessLevel(projectId, "READ")) {
            res = "READ";
        }
        
        return res.toString();
	}

}
