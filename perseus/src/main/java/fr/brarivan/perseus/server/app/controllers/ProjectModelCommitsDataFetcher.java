/*
 * Resolves the Project.modelCommits GraphQL field by listing the commits that touched one model on
 * one branch of the source project. It reads the GraphQL arguments, looks up the project's
 * history, and passes that history with the branch, model id, optional version cap and limit to
 * the model commit search service. It then maps each result to a CommitDTO. A project without a
 * history yields an empty list instead of an error.
 */
package fr.brarivan.perseus.server.app.controllers;

import fr.brarivan.perseus.server.app.services.IModelCommitSearchApplicationService;
import fr.brarivan.perseus.server.services.api.dto.versioning.CommitDTO;
import fr.brarivan.perseus.server.util.ModelEntityToDTO;
import fr.brarivan.perseus.server.versioning.api.IHistorySearchService;

import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.web.application.project.dto.ProjectDTO;

/**
 * Data fetcher computing all {@link CommitDTO} for a given project, branch and modelId.
 *
 */
@QueryDataFetcher(type = "Project", field = "modelCommits")
public class ProjectModelCommitsDataFetcher implements IDataFetcherWithFieldCoordinates<List<CommitDTO>> {
    private static final String MAX_VERSION_ARGUMENT = "maxVersion";
    private static final String LIMIT_ARGUMENT = "limit";
    private static final String BRANCH_ID_ARGUMENT = "branchId";
    private static final String MODEL_ID_ARGUMENT = "modelId";

    private final IHistorySearchService historySearchService;
    private final IModelCommitSearchApplicationService modelCommitSearchApplicationService;
    private final ModelEntityToDTO entityToDTO;

    public ProjectModelCommitsDataFetcher(IHistorySearchService historySearchService, IModelCommitSearchApplicationService modelCommitSearchApplicationService,
            ModelEntityToDTO entityToDTO) {
        super();
        this.historySearchService = Objects.requireNonNull(historySearchService);
        this.modelCommitSearchApplicationService = Objects.requireNonNull(modelCommitSearchApplicationService);
        this.entityToDTO = Objects.requireNonNull(entityToDTO);
    }

    @Override
    public List<CommitDTO> get(DataFetchingEnvironment environment) throws Exception {
        // maxVersion is optional: a missing argument becomes an empty Optional. limit is unboxed
        // straight to int, so it must always be supplied.
        Optional<Integer> maxVersion = Optional.ofNullable(environment.getArgument(MAX_VERSION_ARGUMENT));
        int limit = environment.getArgument(LIMIT_ARGUMENT);
        ProjectDTO project = environment.getSource();
        String projectId = project.id();
        // Read as a Number and widened with longValue, so both an Integer and a Long argument
        // produce the same model id.
        Number modelId = environment.getArgument(MODEL_ID_ARGUMENT);
        String branchId = environment.getArgument(BRANCH_ID_ARGUMENT);
        // branchId must be a valid UUID text, or UUID.fromString throws. The history lookup runs
        // before the search, and an empty Optional short-circuits to List.of().
        return historySearchService.findHistoryByProjectId(projectId).map(history -> {
            return this.modelCommitSearchApplicationService.getModelCommits(history, UUID.fromString(branchId), modelId.longValue(), maxVersion, limit).stream()
                    .map(this.entityToDTO::convert).toList();
        }).orElse(List.of());
    }

}
