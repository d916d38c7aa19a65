/*
 * Resolves the Project.modelObjectCommits GraphQL field by listing the commits that touched a
 * single object inside a model on one branch. It builds a composite object identity from the
 * source project id, the model id and the object id. It then fetches the project's history and
 * hands it, with the branch UUID, the optional version cap and the limit, to the model-object
 * commit search service. Each result is converted to a CommitDTO. When the project has no history,
 * the result is an empty list.
 */
package fr.brarivan.perseus.server.app.controllers;

import fr.brarivan.perseus.server.app.services.IModelObjectCommitSearchApplicationService;
import fr.brarivan.perseus.server.services.api.dto.versioning.CommitDTO;
import fr.brarivan.perseus.server.services.api.modelobject.BasicModelObjectID;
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
 * Data fetcher computing all {@link CommitDTO} for a given project, branch, modelId and objectId.
 *
 */
@QueryDataFetcher(type = "Project", field = "modelObjectCommits")
public class ProjectModelObjectCommitsDataFetcher implements IDataFetcherWithFieldCoordinates<List<CommitDTO>> {
    private static final String MAX_VERSION_ARGUMENT = "maxVersion";
    private static final String LIMIT_ARGUMENT = "limit";
    private static final String BRANCH_ID_ARGUMENT = "branchId";
    private static final String MODEL_ID_ARGUMENT = "modelId";
    private static final String OBJECT_ID_ARGUMENT = "objectId";

    private final IHistorySearchService historySearchService;
    private final IModelObjectCommitSearchApplicationService moCommitSearchApplicationService;
    private final ModelEntityToDTO entityToDTO;

    public ProjectModelObjectCommitsDataFetcher(IHistorySearchService historySearchService, IModelObjectCommitSearchApplicationService moCommitSearchApplicationService,
            ModelEntityToDTO entityToDTO) {
        super();
        this.historySearchService = Objects.requireNonNull(historySearchService);
        this.moCommitSearchApplicationService = Objects.requireNonNull(moCommitSearchApplicationService);
        this.entityToDTO = Objects.requireNonNull(entityToDTO);
    }

    @Override
    public List<CommitDTO> get(DataFetchingEnvironment environment) throws Exception {
        // A missing maxVersion becomes an empty Optional. limit is unboxed to a primitive int, so
        // the client has to pass it.
        Optional<Integer> maxVersion = Optional.ofNullable(environment.getArgument(MAX_VERSION_ARGUMENT));
        int limit = environment.getArgument(LIMIT_ARGUMENT);
        ProjectDTO project = environment.getSource();
        String projectId = project.id();
        // Any numeric argument type is accepted here and later widened with longValue.
        Number modelId = environment.getArgument(MODEL_ID_ARGUMENT);
        String objectId = environment.getArgument(OBJECT_ID_ARGUMENT);
        String branchId = environment.getArgument(BRANCH_ID_ARGUMENT);
        // The identity combines three parts, so the same objectId in another model or project is a
        // different object. For example, ("p1", 3, "abc") differs from ("p1", 4, "abc").
        BasicModelObjectID moId = new BasicModelObjectID(projectId, modelId.longValue(), objectId);
        // branchId is parsed with UUID.fromString, which throws on malformed text. A project
        // without a history returns List.of() and never reaches the search service.
        return historySearchService.findHistoryByProjectId(projectId).map(history -> {
            return this.moCommitSearchApplicationService.getModelObjectCommits(history, UUID.fromString(branchId), moId, maxVersion, limit).stream()
                    .map(this.entityToDTO::convert).toList();
        }).orElse(List.of());
    }

}
