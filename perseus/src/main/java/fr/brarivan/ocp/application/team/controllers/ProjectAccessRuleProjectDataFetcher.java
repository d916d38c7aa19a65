/*
 * Resolves the project field of a ProjectAccessRule by taking the parent ProjectAccessRuleDTO as
 * source and looking its project id up through the project search service. It keeps no state
 * beyond the injected service.
 */
package fr.brarivan.ocp.application.team.controllers;

import fr.brarivan.ocp.application.team.dto.ProjectAccessRuleDTO;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.web.application.project.dto.ProjectDTO;
import org.eclipse.sirius.web.application.project.services.api.IProjectSearchApplicationService;

@QueryDataFetcher(type = "ProjectAccessRule", field = "project")
public class ProjectAccessRuleProjectDataFetcher implements IDataFetcherWithFieldCoordinates<ProjectDTO> {

    private final IProjectSearchApplicationService projectSearchApplicationService;

    public ProjectAccessRuleProjectDataFetcher(IProjectSearchApplicationService projectSearchApplicationService) {
        this.projectSearchApplicationService = Objects.requireNonNull(projectSearchApplicationService);
    }

    @Override
    public ProjectDTO get(DataFetchingEnvironment environment) throws Exception {
        ProjectAccessRuleDTO projectAccessRuleDTO = environment.getSource();

        // When no project matches the id, the field resolves to null instead of raising an error,
        // so the schema field must allow null.
        return this.projectSearchApplicationService.findById(projectAccessRuleDTO.projectId()).orElse(null);
    }
}
