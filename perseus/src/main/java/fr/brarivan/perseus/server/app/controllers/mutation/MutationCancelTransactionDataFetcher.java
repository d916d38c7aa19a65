/*
 * Resolves the cancelTransaction GraphQL mutation. The "input" argument is turned into a
 * CancelTransactionInput with Jackson and the submission is logged under the authenticated user's
 * name. The cancellation is then delegated to the transaction service through the exception
 * wrapper. The outcome is logged at warn level for an ErrorPayload and at info level otherwise,
 * and the wrapper's payload is returned unchanged to GraphQL.
 */
package fr.brarivan.perseus.server.app.controllers.mutation;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.services.api.ITransactionService;
import fr.brarivan.perseus.server.services.api.transactions.graphql.CancelTransactionInput;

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

@MutationDataFetcher(type = "Mutation", field = "cancelTransaction")
public class MutationCancelTransactionDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

    private static final Logger LOG = LoggerFactory.getLogger(MutationCancelTransactionDataFetcher.class);

    private final ObjectMapper objectMapper;

    private final IExceptionWrapper exceptionWrapper;

    private final ITransactionService transactionService;

    /**
     * The object mapper and the exception wrapper are required to be non-null.
     */
    public MutationCancelTransactionDataFetcher(ObjectMapper objectMapper, IExceptionWrapper exceptionWrapper, ITransactionService transactionService) {
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.exceptionWrapper = Objects.requireNonNull(exceptionWrapper);
        this.transactionService = transactionService;
    }

    @Override
    public IPayload get(DataFetchingEnvironment environment) throws Exception {
        var argument = environment.getArgument("input");
        // The conversion runs outside the wrapper. If the argument does not fit
        // CancelTransactionInput, Jackson throws here and nothing is logged.
        var input = this.objectMapper.convertValue(argument, CancelTransactionInput.class);

        // The guard skips formatting the message and reading the security context when info
        // logging is off. Reading the name requires an Authentication in the context.
        if (LOG.isInfoEnabled()) {
            LOG.info(String.format("%s - Request '%s' to cancel transaction '%s' submitted", SecurityContextHolder.getContext().getAuthentication().getName(), input.id(),
                    input.transactionId()));
        }

        // The service call runs inside the wrapper together with the input. Whatever payload comes
        // back, including an ErrorPayload, is classified below.
        IPayload payload = this.exceptionWrapper.wrap(() -> this.transactionService.cancelTransaction(input), input);
        // Failures are logged at warn without an info-level guard, so they stay visible when info
        // logging is disabled.
        if (payload instanceof ErrorPayload errorPayload) {
            LOG.warn(String.format("%s - Request '%s' to cancel transaction '%s' failed: %s", SecurityContextHolder.getContext().getAuthentication().getName(), input.id(),
                    input.transactionId(), errorPayload));
        } else if (LOG.isInfoEnabled()) {
            LOG.info(String.format("%s - Request '%s' to cancel transaction '%s' successful: %s", SecurityContextHolder.getContext().getAuthentication().getName(), input.id(),
                    input.transactionId(), payload));
        }

        return payload;
    }
}
