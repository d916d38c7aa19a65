/*
 * Handles the forceDeleteOslcLinks GraphQL mutation. The raw input argument is mapped onto a
 * ForceDeleteModelOslcLinksInput and the request is logged with the number of link ids. The input
 * then goes to the link service's forceDeleteModelLinks through the model lock service, keyed by
 * the model id. It follows the same lock, error and logging flow as the deleteOslcLink fetcher,
 * differing only in its input type, service method and messages.
 */
package fr.brarivan.perseus.server.oslc.graphql.datafetchers.mutation;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.oslc.api.IOslcLinkService;
import fr.brarivan.perseus.server.oslc.api.graphql.ForceDeleteModelOslcLinksInput;
import fr.brarivan.perseus.server.services.api.IModelLockService;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;
import java.util.concurrent.TimeoutException;

import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.components.graphql.api.IExceptionWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.annotation.Transactional;

@MutationDataFetcher(type = "Mutation", field = "forceDeleteOslcLinks")
public class MutationForceDeleteOslcLinksDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

    private static final Logger LOG = LoggerFactory.getLogger(MutationForceDeleteOslcLinksDataFetcher.class);

    private final ObjectMapper objectMapper;
    private final IExceptionWrapper exceptionWrapper;
    private final IOslcLinkService oslcLinkService;
    private final IModelLockService modelLockService;

    /**
     * Every dependency is checked with Objects.requireNonNull, so a missing bean fails at
     * construction time.
     */
    public MutationForceDeleteOslcLinksDataFetcher(ObjectMapper objectMapper, IExceptionWrapper exceptionWrapper, IOslcLinkService oslcLinkService, IModelLockService modelLockService) {
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.exceptionWrapper = Objects.requireNonNull(exceptionWrapper);
        this.oslcLinkService = Objects.requireNonNull(oslcLinkService);
        this.modelLockService = Objects.requireNonNull(modelLockService);
    }

    /**
     * The transaction boundary wraps the lock call. A timeout or interruption returns an
     * ErrorPayload instead of throwing, so it reaches the caller as data rather than as an
     * exception.
     */
    @Override
    @Transactional
    public IPayload get(DataFetchingEnvironment environment) throws Exception {
        Object argument = environment.getArgument("input");
        var input = this.objectMapper.convertValue(argument, ForceDeleteModelOslcLinksInput.class);
        // Read before the closure so the lock key is fixed from the mapped input.
        var modelId = input.modelId();

        // The logged count is linkIds().size(). An empty list is not rejected: it still goes
        // through the lock and the service and logs '0 OSLC link(s)'.
        if (LOG.isInfoEnabled()) {
            LOG.info("%s - Request '%s' in editing context '%s' to force the deletion %d OSLC link(s) and model %d submitted.".formatted(
                    SecurityContextHolder.getContext().getAuthentication().getName(),
                    input.id(),
                    input.editingContextId(),
                    input.linkIds().size(),
                    input.modelId()
            ));
        }

        var payload = this.exceptionWrapper.wrap(() -> {
            try {
                // lockAndRun runs the service method reference with this input, and its result
                // becomes the payload.
                return this.modelLockService.lockAndRun(modelId, input, this.oslcLinkService::forceDeleteModelLinks);
            } catch (TimeoutException | InterruptedException e) {
                // Restores the interrupt flag that catching InterruptedException cleared, so the
                // interruption is not lost for the calling thread.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                // The exception message becomes the error text, tied to the request id.
                return new ErrorPayload(input.id(), e.getMessage());
            }

        }, input);

        // Failure logging at warn is unguarded, while the success logging below checks
        // isInfoEnabled first.
        if (payload instanceof ErrorPayload errorPayload) {
            LOG.warn("%s - Request '%s' in editing context '%s' to force the deletion %d OSLC link(s) and model %d failed: %s".formatted(
                    SecurityContextHolder.getContext().getAuthentication().getName(),
                    input.id(),
                    input.editingContextId(),
                    input.linkIds().size(),
                    input.modelId(),
                    errorPayload
            ));
        } else {
            if (LOG.isInfoEnabled()) {
                LOG.info("%s - Request '%s' in editing context '%s' to force the deletion %d OSLC link(s) and model %d successful: %s".formatted(
                        SecurityContextHolder.getContext().getAuthentication().getName(),
                        input.id(),
                        input.editingContextId(),
                        input.linkIds().size(),
                        input.modelId(),
                        payload
                ));
            }
        }

        return payload;
    }

}
