/*
 * Resolves the deleteBaseline GraphQL mutation. The get method maps and logs the request, runs
 * deleteBaseline inside the exception wrapper, and logs and returns the payload. deleteBaseline
 * requires ADMIN access to the project, which is stricter than the WRITE level the creation
 * mutation checks. It then finds the history that holds the baseline and requires it to belong to
 * the same project. After that it builds a versioning-layer deletion input and asks the deletion
 * service to remove the baseline. A Failure becomes an ErrorPayload, and any other result becomes
 * a DeleteBaselineSuccessPayload that carries only the request id.
 */
package fr.brarivan.perseus.server.app.controllers.mutation;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.common.services.api.IProjectAccessLevelService;
import fr.brarivan.perseus.server.services.api.dto.versioning.DeleteBaselineInput;
import fr.brarivan.perseus.server.services.api.dto.versioning.DeleteBaselineSuccessPayload;
import fr.brarivan.perseus.server.versioning.IHistory;
import fr.brarivan.perseus.server.versioning.api.IBaselineDeletionService;
import fr.brarivan.perseus.server.versioning.api.IHistorySearchService;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.components.graphql.api.IExceptionWrapper;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContextHolder;

@MutationDataFetcher(type = "Mutation", field = "deleteBaseline")
public class MutationDeleteBaselineDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

    private static final Logger LOG = LoggerFactory.getLogger(MutationDeleteBaselineDataFetcher.class);

    private final ObjectMapper objectMapper;

    private final IExceptionWrapper exceptionWrapper;

    private final IHistorySearchService historySearchService;

    private final IBaselineDeletionService baselineDeletionService;

    private final IProjectAccessLevelService projectAccessLevelService;

    /**
     * The five dependencies are each checked for null when the bean is built.
     */
    public MutationDeleteBaselineDataFetcher(ObjectMapper objectMapper, //
            IExceptionWrapper exceptionWrapper, //
            IHistorySearchService historySearchService, //
            IBaselineDeletionService baselineDeletionService, //
            IProjectAccessLevelService projectAccessLevelService) {

        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.exceptionWrapper = Objects.requireNonNull(exceptionWrapper);
        this.historySearchService = Objects.requireNonNull(historySearchService);
        this.baselineDeletionService = Objects.requireNonNull(baselineDeletionService);
        this.projectAccessLevelService = Objects.requireNonNull(projectAccessLevelService);
    }

    @Override
    public IPayload get(DataFetchingEnvironment environment) throws Exception {
        var argument = environment.getArgument("input");
        // Mapping happens outside the wrapper, so an ill-shaped argument throws here without any
        // log entry.
        var input = this.objectMapper.convertValue(argument, DeleteBaselineInput.class);

        if (LOG.isInfoEnabled()) {
            LOG.info(String.format("%s - Request '%s' to delete a new baseline submitted", //
                    SecurityContextHolder.getContext().getAuthentication().getName(), //
                    input.id()));
        }

        // An access refusal or a missing history thrown inside deleteBaseline is handled by the
        // wrapper. Explicit Failure results are already an ErrorPayload by then.
        IPayload payload = this.exceptionWrapper.wrap(() -> this.deleteBaseline(input), input);

        // Only an ErrorPayload is treated as a failure and logged at warn. Success logging depends
        // on info being enabled.
        if (payload instanceof ErrorPayload errorPayload) {
            LOG.warn(String.format("%s - Request '%s' to delete a new baseline failed: %s", //
                    SecurityContextHolder.getContext().getAuthentication().getName(), //
                    input.id(), //
                    errorPayload));
        } else if (LOG.isInfoEnabled()) {
            LOG.info(String.format("%s - Request '%s' to delete a new baseline successful: %s", //
                    SecurityContextHolder.getContext().getAuthentication().getName(), //
                    input.id(), //
                    payload));
        }

        return payload;
    }

    private IPayload deleteBaseline(DeleteBaselineInput input) {

        // ADMIN is checked before the history lookup. Its result is ignored, so only an exception
        // can halt the deletion at this point.
        this.projectAccessLevelService.checkAccessLevel(input.projectId(), "ADMIN");

        // The lookup is by baseline id, and the filter rejects a baseline whose history lies in
        // another project. For example, a baseline in project P1 requested with projectId P2
        // throws an IllegalArgumentException naming both ids.
        IHistory history = this.historySearchService.findHistoryByBaselineId(input.baselineId()) //
                .filter(h -> input.projectId().equals(h.getProjectId())) //
                .orElseThrow(() -> new IllegalArgumentException( //
                        String.format("Cannot find a history for baseline '%s' in project '%s'", //
                                input.baselineId(), //
                                input.projectId())));

        // The versioning API's DeleteBaselineInput is named in full to keep it apart from the
        // imported GraphQL DTO. It carries the baseline id and records the request as its cause.
        var deleteTagInput = fr.brarivan.perseus.server.versioning.api.DeleteBaselineInput.forId(input.id())//
                .withBaselineId(input.baselineId())//
                .withCausedBy(input)//
                .build();

        // On success the returned UUID is not read. The success payload is built only from the
        // request id.
        IResult<UUID> result = this.baselineDeletionService.deleteBaseline(history, deleteTagInput);
        if (result instanceof Failure<?> fail) {
            return new ErrorPayload(input.id(), fail.message());
        }
        return new DeleteBaselineSuccessPayload(input.id());
    }
}
