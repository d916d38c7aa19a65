/*
 * Resolves the closeTransaction GraphQL mutation, which its log messages call finalizing a
 * transaction. The "input" argument is mapped to a CloseTransactionInput with Jackson and the
 * request is logged under the caller's name. The close is delegated to the transaction service
 * inside the exception wrapper. The wrapper's payload is logged as a failure at warn or a success
 * at info, then returned as is.
 */
package fr.brarivan.perseus.server.app.controllers.mutation;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.services.api.ITransactionService;
import fr.brarivan.perseus.server.services.api.transactions.graphql.CloseTransactionInput;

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

@MutationDataFetcher(type = "Mutation", field = "closeTransaction")
public class MutationCloseTransactionDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

    private static final Logger LOG = LoggerFactory.getLogger(MutationCloseTransactionDataFetcher.class);

    private final ObjectMapper objectMapper;

    private final IExceptionWrapper exceptionWrapper;

    private final ITransactionService transactionService;

    /**
     * Only the object mapper and the exception wrapper are checked for null.
     */
    public MutationCloseTransactionDataFetcher(ObjectMapper objectMapper, IExceptionWrapper exceptionWrapper, ITransactionService transactionService) {
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.exceptionWrapper = Objects.requireNonNull(exceptionWrapper);
        this.transactionService = transactionService;
    }

    @Override
    public IPayload get(DataFetchingEnvironment environment) throws Exception {
        var argument = environment.getArgument("input");
        // A mapping failure is thrown from here, before the wrapper is involved. The submission
        // log is therefore never written for malformed input.
        var input = this.objectMapper.convertValue(argument, CloseTransactionInput.class);

        // The user name comes from the security context, which must hold an Authentication. The
        // whole message is built only when info logging is on.
        if (LOG.isInfoEnabled()) {
            LOG.info(String.format("%s - Request '%s' to finalize transaction '%s' submitted", SecurityContextHolder.getContext().getAuthentication().getName(), input.id(),
                    input.transactionId()));
        }

        // The call runs inside the wrapper along with the input, and any payload it returns is
        // sorted into failure or success below.
        IPayload payload = this.exceptionWrapper.wrap(() -> this.transactionService.closeTransaction(input), input);
        // Only an ErrorPayload counts as a failure, and it is logged at warn even when info is
        // off. Every other payload type is treated as a success.
        if (payload instanceof ErrorPayload errorPayload) {
            LOG.warn(String.format("%s - Request '%s' to finalize transaction '%s' failed: %s", SecurityContextHolder.getContext().getAuthentication().getName(), input.id(),
                    input.transactionId(), errorPayload));
        } else if (LOG.isInfoEnabled()) {
            LOG.info(String.format("%s - Request '%s' to finalize transaction '%s' successful: %s", SecurityContextHolder.getContext().getAuthentication().getName(), input.id(),
                    input.transactionId(), payload));
        }

        return payload;
    }
}
