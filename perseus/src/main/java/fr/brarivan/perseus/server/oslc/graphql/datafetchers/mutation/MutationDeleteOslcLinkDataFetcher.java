/*
 * Handles the deleteOslcLink GraphQL mutation. The raw input argument is mapped onto an
 * UpdateModelObjectOslcLinksInput and the request is logged. The input then goes to the link
 * service's updateModelObjectLinks through the model lock service, keyed by the model id. Lock
 * timeouts and interruptions become an ErrorPayload inside the closure given to the exception
 * wrapper, and the resulting payload is logged as a failure or a success and returned unchanged.
 */
package fr.brarivan.perseus.server.oslc.graphql.datafetchers.mutation;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.oslc.api.IOslcLinkService;
import fr.brarivan.perseus.server.oslc.api.graphql.UpdateModelObjectOslcLinksInput;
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

@MutationDataFetcher(type = "Mutation", field = "deleteOslcLink")
public class MutationDeleteOslcLinkDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

    private static final Logger LOG = LoggerFactory.getLogger(MutationDeleteOslcLinkDataFetcher.class);

    private final ObjectMapper objectMapper;
    private final IExceptionWrapper exceptionWrapper;
    private final IOslcLinkService oslcLinkService;
    private final IModelLockService modelLockService;

    /**
     * Each collaborator is required, so a null one fails construction with a NullPointerException
     * instead of surfacing later inside get.
     */
    public MutationDeleteOslcLinkDataFetcher(ObjectMapper objectMapper, IExceptionWrapper exceptionWrapper, IOslcLinkService oslcLinkService, IModelLockService modelLockService) {
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.exceptionWrapper = Objects.requireNonNull(exceptionWrapper);
        this.oslcLinkService = Objects.requireNonNull(oslcLinkService);
        this.modelLockService = Objects.requireNonNull(modelLockService);
    }

    /**
     * Spring runs get inside a transaction when it is called through the Spring proxy. Failures
     * come back as a returned ErrorPayload rather than a thrown exception, so under Spring's
     * default rules they end the transaction normally instead of rolling it back.
     */
    @Override
    @Transactional
    public IPayload get(DataFetchingEnvironment environment) throws Exception {
        Object argument = environment.getArgument("input");
        // Jackson maps the untyped argument onto the input record, so the request's field names
        // have to line up with the record's components.
        var input = this.objectMapper.convertValue(argument, UpdateModelObjectOslcLinksInput.class);
        var modelId = input.modelId();

        // The guard avoids formatting the message, including the lookup of the current user's
        // name, when info logging is off. The count is changes().deletes().size(), so three
        // pending deletions log '3 OSLC link(s)'.
        if (LOG.isInfoEnabled()) {
            LOG.info("%s - Request '%s' in editing context '%s' to delete %d OSLC link(s) in model %d from object '%s' (id='%s') submitted.".formatted(
                    SecurityContextHolder.getContext().getAuthentication().getName(),
                    input.id(),
                    input.editingContextId(),
                    input.changes().deletes().size(),
                    input.modelId(),
                    input.changes().objectTitle(),
                    input.changes().objectId()
            ));
        }

        var payload = this.exceptionWrapper.wrap(() -> {
            try {
                // lockAndRun receives the model id, the whole input and the service method, and
                // whatever it returns becomes the payload. It may throw TimeoutException or
                // InterruptedException, which are caught here.
                return this.modelLockService.lockAndRun(modelId, input, this.oslcLinkService::updateModelObjectLinks);
            } catch (TimeoutException | InterruptedException e) {
                // Catching InterruptedException clears the thread's interrupt flag, so it is set
                // again to let callers further up still see the interruption.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                return new ErrorPayload(input.id(), e.getMessage());
            }

        }, input);

        // ErrorPayloads from any source (this closure, the wrapper or the service) are logged at
        // warn level without a level guard.
        if (payload instanceof ErrorPayload errorPayload) {
            LOG.warn("%s - Request '%s' in editing context '%s' to delete %d OSLC link(s) in model %d from object '%s' (id='%s') failed: %s".formatted(
                    SecurityContextHolder.getContext().getAuthentication().getName(),
                    input.id(),
                    input.editingContextId(),
                    input.changes().deletes().size(),
                    input.modelId(),
                    input.changes().objectTitle(),
                    input.changes().objectId(),
                    errorPayload
            ));
        } else {
            if (LOG.isInfoEnabled()) {
                LOG.info("%s - Request '%s' in editing context '%s' to delete %d OSLC link(s) in model %d from object '%s' (id='%s') successful: %s".formatted(
                        SecurityContextHolder.getContext().getAuthentication().getName(),
                        input.id(),
                        input.editingContextId(),
                        input.changes().deletes().size(),
                        input.modelId(),
                        input.changes().objectTitle(),
                        input.changes().objectId(),
                        payload
                ));
            }
        }

        return payload;
    }

}
