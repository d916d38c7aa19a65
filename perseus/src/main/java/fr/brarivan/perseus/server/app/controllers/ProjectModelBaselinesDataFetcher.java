/*
 * Answers the modelBaselines field of a Project in GraphQL queries by reading the parent project
 * and the modelId argument, finding a matching history, then listing that history's baselines
 * converted to DTOs. The history comes from the model-specific search service first and from the
 * project-level history search service only when the first finds nothing. When neither yields a
 * history the field resolves to an empty list.
 */
package fr.brarivan.perseus.server.app.controllers;

import fr.brarivan.perseus.server.services.api.dto.versioning.BaselineDTO;
import fr.brarivan.perseus.server.services.api.model.versioning.IHistoryOfModelSearchService;
import fr.brarivan.perseus.server.util.ModelEntityToDTO;
import fr.brarivan.perseus.server.versioning.IHistory;
import fr.brarivan.perseus.server.versioning.api.IBaselineSearchService;
import fr.brarivan.perseus.server.versioning.api.IHistorySearchService;

import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.web.application.project.dto.ProjectDTO;

/**
 * Data Fetcher de la liste des baselines de l'historique du modèle donné
 * dans le projet courant.
 *
 */
@QueryDataFetcher(type = "Project", field = "modelBaselines")
public class ProjectModelBaselinesDataFetcher implements IDataFetcherWithFieldCoordinates<List<BaselineDTO>> {

    /**
     * Must match the argument name declared for Project.modelBaselines in the GraphQL schema, or
     * the lookup below yields no value.
     */
    private static final String MODEL_ID_ARGUMENT = "modelId";

    private final IHistoryOfModelSearchService historyOfModelSearchService;

    private final IBaselineSearchService baselineSearchService;

    private final IHistorySearchService historySearchService;

    private final ModelEntityToDTO entityToDTO;

    /**
     * Every collaborator is checked with requireNonNull, so a missing dependency fails when the
     * bean is built rather than on the first query.
     */
    public ProjectModelBaselinesDataFetcher(IBaselineSearchService baselineSearchService,
        IHistoryOfModelSearchService historyOfModelSearchService,
        IHistorySearchService historySearchService,
        ModelEntityToDTO entityToDTO
    ) {
        this.baselineSearchService = Objects.requireNonNull(baselineSearchService);
        this.historyOfModelSearchService = Objects.requireNonNull(historyOfModelSearchService);
        this.historySearchService = Objects.requireNonNull(historySearchService);
        this.entityToDTO = Objects.requireNonNull(entityToDTO);
    }

    @Override
    public List<BaselineDTO> get(DataFetchingEnvironment environment) throws Exception {
        // The source is the Project object this field hangs off; any other source type makes the
        // cast fail.
        var project = (ProjectDTO) environment.getSource();
        var projectId = project.id();
        // Read as Number so that whichever integer type GraphQL supplies can be widened with
        // longValue; the argument must be present, since it is dereferenced without a check.
        var modelId = (Number) environment.getArgument(MODEL_ID_ARGUMENT);
        // The model's own history (former format) first, else the project's history that
        // publications commit to. Without either, an empty list is returned rather than null.
        var baselines = historyOfModelSearchService.findModelHistory(projectId, modelId.longValue())
            .or(() -> historySearchService.findHistoryByProjectId(projectId).map(IHistory.class::cast))
            .map(m -> baselineSearchService.getAllBaselinesByHistoryId(m.getId()).stream()
                .map(entityToDTO::convert)
                .toList())
            .orElseGet(List::of);

        return baselines;
    }
}
