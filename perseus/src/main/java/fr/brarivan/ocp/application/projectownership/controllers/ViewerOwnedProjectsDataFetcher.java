/*
 * Serves the ownedProjects field of the GraphQL Viewer type as a Relay connection of the current
 * user's projects. It reads optional page and limit arguments and builds a Spring Data page
 * request from them. It then asks the project ownership application service for that page and
 * converts the result into edges whose cursors are Relay global ids of the projects. Page info
 * carries the first and last cursors, the previous and next flags and the total element count.
 */
package fr.brarivan.ocp.application.projectownership.controllers;

import fr.brarivan.ocp.application.projectownership.services.api.IProjectOwnershipApplicationService;

import graphql.relay.Connection;
import graphql.relay.ConnectionCursor;
import graphql.relay.DefaultConnection;
import graphql.relay.DefaultConnectionCursor;
import graphql.relay.DefaultEdge;
import graphql.relay.Edge;
import graphql.relay.Relay;
import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.core.graphql.dto.PageInfoWithCount;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.web.application.project.dto.ProjectDTO;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;

/**
 * GraphQL data fetcher for Viewer.ownedProjects.
 * Returns the paginated list of projects owned by the current user.
 */
@QueryDataFetcher(type = "Viewer", field = "ownedProjects")
public class ViewerOwnedProjectsDataFetcher implements IDataFetcherWithFieldCoordinates<Connection<ProjectDTO>> {

    private static final String PAGE_ARGUMENT = "page";

    private static final String LIMIT_ARGUMENT = "limit";

    private final IProjectOwnershipApplicationService projectOwnershipApplicationService;

    public ViewerOwnedProjectsDataFetcher(IProjectOwnershipApplicationService projectOwnershipApplicationService) {
        this.projectOwnershipApplicationService = Objects.requireNonNull(projectOwnershipApplicationService);
    }

    @Override
    public Connection<ProjectDTO> get(DataFetchingEnvironment environment) throws Exception {
        // Zero-based page index; a null or negative value falls back to 0, e.g. page -3 becomes 0.
        int page = Optional.<Integer>ofNullable(environment.getArgument(PAGE_ARGUMENT))
                .filter(p -> p > 0)
                .orElse(0);
        // Page size defaults to 20 when absent, zero or negative, e.g. limit 0 becomes 20; no
        // upper bound is applied here.
        int limit = Optional.<Integer>ofNullable(environment.getArgument(LIMIT_ARGUMENT))
                .filter(l -> l > 0)
                .orElse(20);

        // PageRequest uses zero-based pages, so page 2 with limit 20 asks for items 40 to 59.
        PageRequest pageable = PageRequest.of(page, limit);
        Page<ProjectDTO> projectPage = this.projectOwnershipApplicationService.findOwnedProjects(pageable);
        
        return this.toConnection(projectPage);
    }

    private Connection<ProjectDTO> toConnection(Page<ProjectDTO> projectPage) {
        List<Edge<ProjectDTO>> edges = projectPage.stream()
                .map(projectDTO -> {
                    var relay = new Relay();
                    // The cursor is the Relay global id built from the type name Project and the
                    // project id.
                    var globalId = relay.toGlobalId("Project", projectDTO.id().toString());
                    var cursor = new DefaultConnectionCursor(globalId);
                    return (Edge<ProjectDTO>) new DefaultEdge<>(projectDTO, cursor);
                }).toList();

        // Both cursors stay null for an empty page.
        ConnectionCursor startCursor = edges.stream().findFirst()
                .map(Edge::getCursor)
                .orElse(null);
        ConnectionCursor endCursor = null;
        if (!edges.isEmpty()) {
            endCursor = edges.get(edges.size() - 1).getCursor();
        }
        // The previous and next flags come from the Spring Data page, so they reflect offset
        // pagination rather than cursor position.
        PageInfoWithCount pageInfo = new PageInfoWithCount(startCursor, endCursor,
                projectPage.hasPrevious(), projectPage.hasNext(), projectPage.getTotalElements());

        return new DefaultConnection<>(edges, pageInfo);
    }
}
