/*
 * Resolves the Project.search GraphQL field. It normalises paging arguments, converts the raw
 * searchInput argument into a PerseusSearchInput with Jackson, and delegates to the search service
 * scoped to the source project id.
 */
package fr.brarivan.perseus.server.app.controllers;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.services.api.IPerseusSearchService;
import fr.brarivan.perseus.server.services.api.search.PerseusSearchInput;
import fr.brarivan.perseus.server.services.api.search.groups.PerseusSearchResult;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;
import java.util.Optional;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.web.application.project.dto.ProjectDTO;

@QueryDataFetcher(type = "Project", field = "search")
public class ProjectSearchDataFetcher implements IDataFetcherWithFieldCoordinates<PerseusSearchResult> {

    private static final String PAGE_ARGUMENT = "page";
    private static final String LIMIT_ARGUMENT = "limit";
    private final ObjectMapper objectMapper;
    private final IPerseusSearchService searchServices;

    public ProjectSearchDataFetcher(ObjectMapper objectMapper, IPerseusSearchService searchServices) {
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.searchServices = Objects.requireNonNull(searchServices);
    }

    @Override
    public PerseusSearchResult get(DataFetchingEnvironment environment) throws Exception {
        int page = this.getPage(environment);
        int limit = this.getLimit(environment);
        ProjectDTO project = environment.getSource();
        String projectId = project.id();
        Object argument = environment.getArgument("searchInput");
        // GraphQL hands input objects over as generic maps. convertValue binds that map onto the
        // PerseusSearchInput fields, so argument keys must match the property names Jackson
        // expects.
        PerseusSearchInput input = this.objectMapper.convertValue(argument, PerseusSearchInput.class);

        return this.searchServices.search(projectId, input, page, limit);
    }

    private int getPage(DataFetchingEnvironment environment) {
        // A missing or non-positive page falls back to 0. For example, page -3 gives 0 and page 2
        // stays 2. Note that 0 passes through only via the fallback.
        return Optional.ofNullable((Integer) environment.getArgument(PAGE_ARGUMENT)).filter(page -> page > 0).orElse(0);
    }

    private int getLimit(DataFetchingEnvironment environment) {
        // A missing, zero or negative limit falls back to 20. For example, limit 0 gives 20 and
        // limit 50 stays 50.
        return Optional.ofNullable((Integer) environment.getArgument(LIMIT_ARGUMENT)).filter(limit -> limit > 0).orElse(20);
    }
}
