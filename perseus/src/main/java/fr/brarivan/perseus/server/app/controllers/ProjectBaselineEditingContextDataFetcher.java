/*
 * Resolves Project.baselineEditingContext to the id of an editing context opened on the commit a
 * baseline points to. get chains three lookups: the baseline by id, its history, then the editing
 * context for the project and commit. It goes on only when the history's project matches the
 * source project. Any missing link (unknown baseline, absent history, foreign project or no
 * editing context) ends in one GraphQL error with no data. On success, toDataFetcherResult also
 * passes the id to child fields through the local context.
 */
package fr.brarivan.perseus.server.app.controllers;

import fr.brarivan.perseus.server.app.data.FullCommitID;
import fr.brarivan.perseus.server.app.services.ICommitEditingContextService;
import fr.brarivan.perseus.server.versioning.api.IBaselineSearchService;
import fr.brarivan.perseus.server.versioning.api.IHistorySearchService;

import graphql.ErrorClassification;
import graphql.GraphQLError;
import graphql.execution.DataFetcherResult;
import graphql.schema.DataFetchingEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.web.application.project.dto.ProjectDTO;

/**
 * Query field {@code baselineEditingContext} on type {@code Project}.
 */
@QueryDataFetcher(type = "Project", field = "baselineEditingContext")
public class ProjectBaselineEditingContextDataFetcher implements IDataFetcherWithFieldCoordinates<DataFetcherResult<String>> {
    
    private static final String BASELINE_ID = "baselineId";
    
    private final ICommitEditingContextService commitEditingContextService;
    private final IBaselineSearchService baselineSearchService;
    private final IHistorySearchService historySearchService;
    
    public ProjectBaselineEditingContextDataFetcher(
            ICommitEditingContextService commitEditingContextService,
            IBaselineSearchService baselineSearchService,
            IHistorySearchService historySearchService) {
        this.commitEditingContextService = Objects.requireNonNull(commitEditingContextService);
        this.baselineSearchService = Objects.requireNonNull(baselineSearchService);
        this.historySearchService = Objects.requireNonNull(historySearchService);
    }
    
    @Override
    public DataFetcherResult<String> get(DataFetchingEnvironment environment) throws Exception {
        ProjectDTO project = environment.getSource();
        
        // A malformed or missing baselineId throws here rather than producing the GraphQL error
        // below.
        UUID baselineId = UUID.fromString(environment.getArgument(BASELINE_ID));

        return baselineSearchService.getBaseline(baselineId)
        		.flatMap(baseline -> historySearchService.findHistory(baseline.getHistoryId())
        				.filter(history -> project.id().equals(history.getProjectId()))
        				.flatMap(history -> {
        					// The commit is qualified with the history's project id, which the
        					// filter has already made equal to the source project id.
        					FullCommitID fullCommitId = new FullCommitID(history.getProjectId(), baseline.getCommitId());
        					return commitEditingContextService.getEditingContextId(fullCommitId);
        				}))
        		.map(this::toDataFetcherResult)
                .orElseGet(() -> DataFetcherResult.<String>newResult()
                        .error(GraphQLError.newError()
                                .errorType(ErrorClassification.errorClassification("Invalid or forbidden Baseline ID"))
                                .message("Invalid, forbidden, or deleted Baseline ID.").build())
                        .build());
    }

    /**
     * The local context exposes the id under the key editingContextId to fetchers of fields nested
     * under this one.
     */
    private DataFetcherResult<String> toDataFetcherResult(String editingContextId) {
        Map<String, Object> localContext = new HashMap<>();
        localContext.put("editingContextId", editingContextId);
        return DataFetcherResult.<String>newResult()
                .data(editingContextId)
                .localContext(localContext)
                .build();
    }

}
