/*
 * Serves the updateConsumer GraphQL mutation, which sets a registered consumer's name and its
 * provisional and trusted flags in one call. The fetcher converts the "input" argument, logs the
 * request and runs updateConsumer inside the exception wrapper. It then logs success at info or an
 * ErrorPayload at warn, and returns the payload. updateConsumer checks that the key exists before
 * writing, so an unknown key comes back as an ErrorPayload rather than reaching the consumer
 * service.
 */
package fr.brarivan.perseus.server.oauth.app.graphql.mutation;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.oauth.app.graphql.UpdateConsumerInput;
import fr.brarivan.perseus.server.oauth.app.graphql.UpdateConsumerSuccessPayload;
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

@MutationDataFetcher(type = "Mutation", field = "updateConsumer")
public class MutationUpdateConsumerDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

	private static final Logger LOG = LoggerFactory.getLogger(MutationRenameOAuthFriendDataFetcher.class);
	
	private final ObjectMapper objectMapper;
	
	private final IExceptionWrapper exceptionWrapper;
	
	private final IOAuthConsumerService consumerStore;

	/**
	 * The parameter is typed as the concrete consumer service class, while the field keeps only
	 * the IOAuthConsumerService view; requireNonNull makes a missing dependency fail at
	 * construction instead of at the first request.
	 */
	public MutationUpdateConsumerDataFetcher(ObjectMapper objectMapper, IExceptionWrapper exceptionWrapper, PerseusConsumerService consumerStore) {
		this.objectMapper = Objects.requireNonNull(objectMapper);
		this.exceptionWrapper = Objects.requireNonNull(exceptionWrapper);
		this.consumerStore = Objects.requireNonNull(consumerStore);
	}

	@Override
	public IPayload get(DataFetchingEnvironment environment) throws Exception {
		Object argument = environment.getArgument("input");
		UpdateConsumerInput input = this.objectMapper.convertValue(argument, UpdateConsumerInput.class);
		
		if (LOG.isInfoEnabled()) {
			// %b prints false for a null argument, so an absent flag shows as false in this line
			// and the two below.
			LOG.info(String.format("%s - Request '%s' to update consumer '%s' to {name: '%s', provisional: %b, trusted: %b} submitted.", SecurityContextHolder.getContext().getAuthentication().getName(),
					input.id(), input.key(), input.newName(), input.newProvisional(), input.newTrusted()));
		}
		
		IPayload payload = this.exceptionWrapper.wrap(() -> updateConsumer(input), input);
		
		if (payload instanceof ErrorPayload errorPayload) {
			LOG.warn(String.format("%s - Request '%s' to update consumer '%s' to {name: '%s', provisional: %b, trusted: %b} failed: %s", SecurityContextHolder.getContext().getAuthentication().getName(),
					input.id(), input.key(), input.newName(), input.newProvisional(), input.newTrusted(), errorPayload));
		} else if (LOG.isInfoEnabled()) {
			LOG.info(String.format("%s - Request '%s' to update consumer '%s' to {name: '%s', provisional: %b, trusted: %b} successful: %s", SecurityContextHolder.getContext().getAuthentication().getName(),
					input.id(), input.key(), input.newName(), input.newProvisional(), input.newTrusted(), payload));
		}
		
		return payload;
	}

	/**
	 * Example: a key "abc" that is not registered yields an ErrorPayload carrying the input id and
	 * the message "There is no registered consumer with key 'abc'."; otherwise the update runs and
	 * the success payload echoes the input id and key.
	 */
	private IPayload updateConsumer(UpdateConsumerInput input) {
		if (!this.consumerStore.hasConsumer(input.key())) {
			return new ErrorPayload(input.id(), String.format("There is no registered consumer with key '%s'.", input.key()));
		}
		
		// The whole input is also passed as the last argument, beside its unpacked fields.
		this.consumerStore.updateConsumer(input.key(), input.newName(), input.newProvisional(), input.newTrusted(), input);
		return new UpdateConsumerSuccessPayload(input.id(), input.key());
	}
	
}
