/*
 * Resolves the deleteConsumer GraphQL mutation. Unlike the friend mutations, the removal itself
 * lives in this class: get converts the input, logs the request, and runs deleteConsumer inside
 * the exception wrapper. deleteConsumer removes the consumer through the injected consumer service
 * and builds a DeleteConsumerSuccessPayload. get then logs the outcome, at warn for an
 * ErrorPayload and at info otherwise, and returns the payload.
 */
package fr.brarivan.perseus.server.oauth.app.graphql.mutation;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.oauth.app.graphql.DeleteConsumerInput;
import fr.brarivan.perseus.server.oauth.app.graphql.DeleteConsumerSuccessPayload;
import fr.brarivan.perseus.server.oauth.services.PerseusConsumerService;
import fr.brarivan.perseus.server.oauth.services.api.IOAuthConsumerService;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.components.graphql.api.IExceptionWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContextHolder;

@MutationDataFetcher(type = "Mutation", field = "deleteConsumer")
public class MutationDeleteConsumerDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

    private static final Logger LOG = LoggerFactory.getLogger(MutationDeleteConsumerDataFetcher.class);
    private final ObjectMapper objectMapper;
    private final IExceptionWrapper exceptionWrapper;
    private final IOAuthConsumerService consumerStore;

    /**
     * The constructor takes the concrete PerseusConsumerService but stores it as
     * IOAuthConsumerService, so only that interface's methods are used here.
     */
    public MutationDeleteConsumerDataFetcher(ObjectMapper objectMapper, IExceptionWrapper exceptionWrapper, PerseusConsumerService consumerStore) {
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.exceptionWrapper = Objects.requireNonNull(exceptionWrapper);
        this.consumerStore = Objects.requireNonNull(consumerStore);
    }

    @Override
    public IPayload get(DataFetchingEnvironment environment) throws Exception {
        Object argument = environment.getArgument("input"); //$NON-NLS-1$
        // A missing key makes the record constructor throw during conversion, before the wrapper
        // is reached, so that failure is not turned into an ErrorPayload.
        DeleteConsumerInput input = this.objectMapper.convertValue(argument, DeleteConsumerInput.class);
        if (LOG.isInfoEnabled()) {
            LOG.info(String.format("%s - Request '%s' to delete consumer '%s' submitted.",SecurityContextHolder.getContext().getAuthentication().getName(), input.id(),input.key()));
        }

        // Routing through deleteConsumer inside wrap means an exception thrown by removeConsumer
        // can come back as an ErrorPayload instead of escaping.
        IPayload payload = this.exceptionWrapper.wrap(() -> deleteConsumer(input), input);

        // An ErrorPayload takes the warn branch, and anything else, normally the success payload
        // built by deleteConsumer, is logged at info when enabled.
        if (payload instanceof ErrorPayload errorPayload) {
            LOG.warn(String.format("%s - Request '%s' to delete consumer '%s' failed: %s", SecurityContextHolder.getContext().getAuthentication().getName(), input.id(), input.key(), errorPayload));
        } else if (LOG.isInfoEnabled()) {
            LOG.info(String.format("%s - Request '%s' to delete consumer '%s' successful: %s", SecurityContextHolder.getContext().getAuthentication().getName(), input.id(), input.key(), payload));
        }
        return payload;
    }

    /**
     * Removes the consumer by key, passing the whole input to the service as its second argument,
     * and reports success with the key as the payload message. When called directly rather than
     * through get, any exception from removeConsumer propagates to the caller.
     */
    public IPayload deleteConsumer(DeleteConsumerInput input) {
        this.consumerStore.removeConsumer(input.key(), input);
        return new DeleteConsumerSuccessPayload(input.id(), input.key());
    }
}
