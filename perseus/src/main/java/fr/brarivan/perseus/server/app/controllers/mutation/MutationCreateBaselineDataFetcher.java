/*
 * Resolves the createBaseline GraphQL mutation. The get method maps and logs the request, runs
 * createBaseline inside the exception wrapper, and logs the outcome before returning it.
 * createBaseline first checks WRITE access to the project. It then finds the history that owns the
 * branch and requires it to belong to that same project. Next it builds the versioning-layer
 * creation input from the title, the request itself and a commit id made of branch and version.
 * Finally it turns the creation service's IResult into either an ErrorPayload or a
 * CreateBaselineSuccessPayload carrying the new baseline.
 */
package fr.brarivan.perseus.server.app.controllers.mutation;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.common.services.api.IProjectAccessLevelService;
import fr.brarivan.perseus.server.services.api.dto.versioning.CreateBaselineInput;
import fr.brarivan.perseus.server.services.api.dto.versioning.CreateBaselineSuccessPayload;
import fr.brarivan.perseus.server.versioning.CommitID;
import fr.brarivan.perseus.server.versioning.IBaseline;
import fr.brarivan.perseus.server.versioning.IHistory;
import fr.brarivan.perseus.server.versioning.api.IBaselineCreationService;
import fr.brarivan.perseus.server.versioning.api.IHistorySearchService;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.components.graphql.api.IExceptionWrapper;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContextHolder;

@MutationDataFetcher(type = "Mutation", field = "createBaseline")
public class MutationCreateBaselineDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

    private static final Logger LOG = LoggerFactory.getLogger(MutationCreateBaselineDataFetcher.class);

    private final ObjectMapper objectMapper;

    private final IExceptionWrapper exceptionWrapper;

    private final IHistorySearchService historySearchService;

    private final IBaselineCreationService baselineCreationService;

    private final IProjectAccessLevelService projectAccessLevelService;

    /**
     * All five collaborators must be non-null, which is checked eagerly at construction.
     */
    public MutationCreateBaselineDataFetcher(ObjectMapper objectMapper, //
            IExceptionWrapper exceptionWrapper, //
            IHistorySearchService historySearchService, //
            IBaselineCreationService baselineCreationService, //
            IProjectAccessLevelService projectAccessLevelService) {

        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.exceptionWrapper = Objects.requireNonNull(exceptionWrapper);
        this.historySearchService = Objects.requireNonNull(historySearchService);
        this.baselineCreationService = Objects.requireNonNull(baselineCreationService);
        this.projectAccessLevelService = Objects.requireNonNull(projectAccessLevelService);
    }

    @Override
    public IPayload get(DataFetchingEnvironment environment) throws Exception {
        var argument = environment.getArgument("input");
        // The GraphQL argument becomes the DTO CreateBaselineInput. It is a different type from
        // the versioning-layer input built further down.
        var input = this.objectMapper.convertValue(argument, CreateBaselineInput.class);

        if (LOG.isInfoEnabled()) {
            LOG.info(String.format("%s - Request '%s' to create a new baseline submitted", //
                    SecurityContextHolder.getContext().getAuthentication().getName(), //
                    input.id()));
        }

        // Exceptions from createBaseline go through the wrapper, such as a failed access check or
        // the IllegalArgumentException for a missing history. Explicit Failure results do not,
        // because createBaseline turns them into an ErrorPayload itself.
        IPayload payload = this.exceptionWrapper.wrap(() -> this.createBaseline(input), input);

        // A failure is logged at warn regardless of the info level. A success is logged only when
        // info is enabled.
        if (payload instanceof ErrorPayload errorPayload) {
            LOG.warn(String.format("%s - Request '%s' to create a new baseline failed: %s", //
                    SecurityContextHolder.getContext().getAuthentication().getName(), //
                    input.id(), //
                    errorPayload));
        } else if (LOG.isInfoEnabled()) {
            LOG.info(String.format("%s - Request '%s' to create a new baseline successful: %s", //
                    SecurityContextHolder.getContext().getAuthentication().getName(), //
                    input.id(), //
                    payload));
        }

        return payload;
    }

    private IPayload createBaseline(CreateBaselineInput input) {

        // WRITE access is checked before any history lookup or baseline creation. The result is
        // not read, so only an exception stops the method here.
        this.projectAccessLevelService.checkAccessLevel(input.projectId(), "WRITE");

        // The filter makes a branch that belongs to another project count as not found. For
        // example, a branch whose history is in project P1, requested with projectId P2, leads to
        // an IllegalArgumentException naming both ids.
        IHistory history = this.historySearchService.findHistoryByBranchId(input.branchId()) //
                .filter(h -> input.projectId().equals(h.getProjectId())) //
                .orElseThrow(() -> new IllegalArgumentException(//
                        String.format("Cannot find a history for branch '%s' in project '%s'", //
                                input.branchId(), //
                                input.projectId())));

        // The fully qualified name tells the versioning API's builder apart from the imported
        // GraphQL DTO of the same simple name. The DTO is recorded as the cause, and the commit id
        // pairs the requested branch with the requested version.
        fr.brarivan.perseus.server.versioning.api.CreateBaselineInput createTagInput = fr.brarivan.perseus.server.versioning.api.CreateBaselineInput.forId(input.id())//
                .withTitle(input.title())//
                .withCausedBy(input)//
                .withCommitId(new CommitID(input.branchId(), input.version()))//
                .build();

        IResult<? extends IBaseline> result = this.baselineCreationService.createBaseline(history, createTagInput);
        // A Failure becomes an ErrorPayload keyed by the request id and carrying the failure's
        // message.
        if (result instanceof Failure<?> fail) {
            return new ErrorPayload(input.id(), fail.message());
        }
        // Any result that is not a Failure is cast to Success. The baseline inside it is handed
        // back in the success payload under the request id.
        return new CreateBaselineSuccessPayload(input.id(), ((Success<? extends IBaseline>) result).data());
    }
}
