/*
 * Resolves Project.commitEditingContext to the id of an editing context for the commit named by
 * the branchId and version arguments within the source project. The commit id is qualified with
 * the source project id and handed to the commit editing context service. A found id is returned
 * with a local context for child fields, and a miss yields a single GraphQL error and no data.
 */
package fr.brarivan.perseus.server.app.controllers;

import fr.brarivan.perseus.server.app.data.FullCommitID;
import fr.brarivan.perseus.server.app.services.ICommitEditingContextService;
import fr.brarivan.perseus.server.versioning.CommitID;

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
 * Query field {@code commitEditingContext} on type {@code Project}.
 */
@QueryDataFetcher(type = "Project", field = "commitEditingContext")
public class ProjectCommitEditingContextDataFetcher implements IDataFetcherWithFieldCoordinates<DataFetcherResult<String>> {
    
    private static final String BRANCH_ID = "branchId";
    private static final String VERSION = "version";
    
    private final ICommitEditingContextService commitEditingContextService;
    
    public ProjectCommitEditingContextDataFetcher(ICommitEditingContextService commitEditingContextService) {
        this.commitEditingContextService = Objects.requireNonNull(commitEditingContextService);
    }
    
    @Override
    public DataFetcherResult<String> get(DataFetchingEnvironment environment) throws Exception {
        ProjectDTO project = environment.getSource();
        
        UUID branchId = UUID.fromString(environment.getArgument(BRANCH_ID));
        // Assigned straight to int, so the argument must arrive as an Integer; a missing value
        // throws NullPointerException on unboxing.
        int version = environment.getArgument(VERSION);
        // Using the source project's id means the branch and version are looked up only inside
        // that project; for example, project p, branch b and version 2 become FullCommitID(p,
        // CommitID(b, 2)).
        FullCommitID fullCommitId = new FullCommitID(project.id(), new CommitID(branchId, version));

        return commitEditingContextService.getEditingContextId(fullCommitId)
                .map(this::toDataFetcherResult)
                .orElseGet(() -> DataFetcherResult.<String>newResult()
                        .error(GraphQLError.newError()
                                .errorType(ErrorClassification.errorClassification("Invalid or forbidden Commit ID"))
                                .message("Invalid or forbidden Commit ID.").build())
                        .build());
    }

    /**
     * Child fetchers read the id back from the local context key editingContextId.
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
