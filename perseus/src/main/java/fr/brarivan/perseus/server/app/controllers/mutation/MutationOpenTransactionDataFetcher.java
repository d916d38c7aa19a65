/*
 * Handles the openTransaction GraphQL mutation by converting the input argument into an
 * OpenTransactionInput and handing the whole work to the transaction service, whose payload is
 * returned as is. The call runs through the exception wrapper, and the returned payload is logged
 * at warn level when it is an ErrorPayload and at info level otherwise.
 */
package fr.brarivan.perseus.server.app.controllers.mutation;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.services.api.ITransactionService;
import fr.brarivan.perseus.server.services.api.transactions.graphql.OpenTransactionInput;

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

@MutationDataFetcher(type = "Mutation", field = "openTransaction")
@SuppressWarnings({"checkstyle:redundantmodifier", "checkstyle:HiddenField"})
public class MutationOpenTransactionDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

  private static final Logger LOG = LoggerFactory.getLogger(MutationOpenTransactionDataFetcher.class);

  private final ObjectMapper objectMapper;

  private final IExceptionWrapper exceptionWrapper;

  private final ITransactionService transactionService;

  public MutationOpenTransactionDataFetcher(
      ObjectMapper objectMapper,
      IExceptionWrapper exceptionWrapper,
      ITransactionService transactionService) {
    // Only the mapper and the wrapper go through requireNonNull here; the transaction service is
    // stored as given.
    this.objectMapper = Objects.requireNonNull(objectMapper);
    this.exceptionWrapper = Objects.requireNonNull(exceptionWrapper);
    this.transactionService = transactionService;
  }

  @Override
  public IPayload get(DataFetchingEnvironment environment) throws Exception {
    var argument = environment.getArgument("input");
    // Jackson turns the untyped GraphQL argument into the input record; its id tags each log line
    // for this request.
    OpenTransactionInput input = this.objectMapper.convertValue(argument, OpenTransactionInput.class);

    if (LOG.isInfoEnabled()) {
      LOG.info(String.format("%s - Request '%s' to open a new transaction submitted", SecurityContextHolder.getContext().getAuthentication().getName(), input.id()));
    }

    // The service builds the payload itself, so success or failure is decided there and this class
    // adds no payload of its own.
    IPayload payload = this.exceptionWrapper.wrap(() -> this.transactionService.openTransaction(input), input);

    // An ErrorPayload is always logged at warn; the success line is formatted only when info
    // logging is enabled.
    if (payload instanceof ErrorPayload errorPayload) {
      LOG.warn(String.format("%s - Request '%s' to open a new transaction failed: %s", SecurityContextHolder.getContext().getAuthentication().getName(), input.id(), errorPayload));
    } else {
      if (LOG.isInfoEnabled()) {
        LOG.info(String.format("%s - Request '%s' to open a new transaction successful: %s", SecurityContextHolder.getContext().getAuthentication().getName(), input.id(), payload));
      }
    }

    return payload;
  }
}
