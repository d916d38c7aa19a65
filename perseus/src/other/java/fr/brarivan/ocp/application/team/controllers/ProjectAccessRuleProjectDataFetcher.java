/*
 * Resolves the project field of a ProjectAccessRule. It reads the project id from the parent rule,
 * which GraphQL has already resolved, and looks that project up through the project application
 * service.
 */
package fr.brarivan.ocp.application.team.controllers;

import fr.brarivan.ocp.application.team.dto.ProjectAccessRuleDTO;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.web.application.project.dto.ProjectDTO;
import org.eclipse.sirius.web.application.project.services.api.IProjectApplicationService;

@QueryDataFetcher(type = "ProjectAccessRule", field = "project")
public class ProjectAccessRuleProjectDataFetcher implements IDataFetcherWithFieldCoordinates<ProjectDTO> {

    private final IProjectApplicationService projectApplicationService;

    public ProjectAccessRuleProjectDataFetcher(IProjectApplicationService projectApplicationService) {
        this.projectApplicationService = Objects.requireNonNull(projectApplicationService);
    }

    @Override
    public ProjectDTO get(DataFetchingEnvironment environment) throws Exception {
        ProjectAccessRuleDTO projectAccessRuleDTO = environment.getSource();
        // The source is the parent ProjectAccessRuleDTO. When no project matches the id, the empty
        // Optional becomes null, so the field resolves to null rather than an error.
        return this.projectApplicationService.findById(projectAccessRuleDTO.projectId()).orElse(null);
    }
}
