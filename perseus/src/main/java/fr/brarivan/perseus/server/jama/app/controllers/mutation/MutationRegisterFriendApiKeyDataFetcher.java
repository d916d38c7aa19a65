/*
 * Handles the registerFriendApiKey GraphQL mutation: the input argument is bound by Jackson to
 * UserFriendApiKeyInput and handed to IUserFriendApiKeyRegistrationService, whose IResult becomes
 * either a success payload naming the friend key or an ErrorPayload. Log lines around the call
 * record the authenticated user, the input id and the friend key, at info level on submission and
 * success and at warn level on failure. The API key itself is not among the logged values.
 */
package fr.brarivan.perseus.server.jama.app.controllers.mutation;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.jama.app.api.IUserFriendApiKeyRegistrationService;
import fr.brarivan.perseus.server.jama.app.graphql.RegisterFriendApiKeySuccessPayload;
import fr.brarivan.perseus.server.jama.app.graphql.UserFriendApiKeyInput;
import fr.brarivan.perseus.server.jama.domain.boundedcontexts.apikey.UserFriendApiKey;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContextHolder;

@MutationDataFetcher(type = "Mutation", field = "registerFriendApiKey")
public class MutationRegisterFriendApiKeyDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {
	
	private static final Logger LOG = LoggerFactory.getLogger(MutationRegisterFriendApiKeyDataFetcher.class);
	
	private final ObjectMapper objectMapper;
	private final IUserFriendApiKeyRegistrationService userFriendApiKeyRegistrationService;
	
	public MutationRegisterFriendApiKeyDataFetcher(ObjectMapper objectMapper,
			IUserFriendApiKeyRegistrationService userFriendApiKeyRegistrationService) {
		this.objectMapper = Objects.requireNonNull(objectMapper);
		this.userFriendApiKeyRegistrationService = Objects.requireNonNull(userFriendApiKeyRegistrationService);
	}

	@Override
	public IPayload get(DataFetchingEnvironment environment) throws Exception {
		Object argument = environment.getArgument("input");
		// Jackson binds the argument onto the input record by property names; the input id and
		// friend key used in the logs and payloads below come from it.
		UserFriendApiKeyInput input = this.objectMapper.convertValue(argument, UserFriendApiKeyInput.class);
		
		if (LOG.isInfoEnabled()) {
			LOG.info(String.format("%s - Request '%s' to store in-memory credentials for the friend server '%s' submitted.", SecurityContextHolder.getContext().getAuthentication().getName(), input.id(), input.friendKey())); //$NON-NLS-1$
		}

		// register is called once, and its payload drives both the outcome log and the response.
		final IPayload payload = register(input);
		if (payload instanceof ErrorPayload errorPayload) {
			LOG.warn(String.format("%s - Request '%s' to store in-memory credentials for the friend server '%s' failed: %s", SecurityContextHolder.getContext().getAuthentication().getName(), input.id(), input.friendKey(), errorPayload)); //$NON-NLS-1$
		} else if (LOG.isInfoEnabled()) {
			LOG.info(String.format("%s - Request '%s' to store in-memory credentials for the friend server '%s' successful.", SecurityContextHolder.getContext().getAuthentication().getName(), input.id(), input.friendKey())); //$NON-NLS-1$
		}

		return payload;
	}

	private IPayload register(UserFriendApiKeyInput input) {
		IResult<UserFriendApiKey> result = userFriendApiKeyRegistrationService.registerUserFriendApiKey(input);
		// Only the kind of result is checked; the stored UserFriendApiKey is not read, and the
		// success payload repeats the input id and friend key so the client learns which friend
		// now has a key.
		if (result instanceof Success) {
			return new RegisterFriendApiKeySuccessPayload(input.id(), input.friendKey());
		} else {
			// Any result that is not a Success is taken as a Failure, and its message is passed
			// back in the ErrorPayload under the input id.
			Failure<?> failure = (Failure<?>) result;
			return new ErrorPayload(input.id(), failure.message());
		}
	}

}
