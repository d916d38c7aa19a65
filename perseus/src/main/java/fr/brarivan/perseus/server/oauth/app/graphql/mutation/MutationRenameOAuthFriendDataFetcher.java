/*
 * Serves the renameOAuthFriend GraphQL mutation. It turns the raw "input" argument into a
 * RenameOAuthFriendInput, hands it to the friend application service, and logs the request and its
 * outcome under the current principal's name. The service call runs inside the exception wrapper,
 * and whatever payload comes back is returned to GraphQL unchanged. The fetcher only inspects that
 * payload to choose the log level.
 */
package fr.brarivan.perseus.server.oauth.app.graphql.mutation;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.oauth.app.graphql.RenameOAuthFriendInput;
import fr.brarivan.perseus.server.oauth.app.services.api.IOAuthFriendApplicationService;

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

@MutationDataFetcher(type = "Mutation", field = "renameOAuthFriend")
public class MutationRenameOAuthFriendDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

	private static final Logger LOG = LoggerFactory.getLogger(MutationRenameOAuthFriendDataFetcher.class);
	
	private final ObjectMapper objectMapper;
	
	private final IExceptionWrapper exceptionWrapper;
	
	private final IOAuthFriendApplicationService oauthFriendAppService;

	public MutationRenameOAuthFriendDataFetcher(ObjectMapper objectMapper, IExceptionWrapper exceptionWrapper, IOAuthFriendApplicationService oauthFriendAppService) {
		this.objectMapper = Objects.requireNonNull(objectMapper);
		this.exceptionWrapper = Objects.requireNonNull(exceptionWrapper);
		this.oauthFriendAppService = Objects.requireNonNull(oauthFriendAppService);
	}

	@Override
	public IPayload get(DataFetchingEnvironment environment) throws Exception {
		Object argument = environment.getArgument("input");
		// Jackson maps the argument, a map of input fields, onto the record whose id, key and
		// newName accessors feed both the log lines and the service call.
		RenameOAuthFriendInput input = this.objectMapper.convertValue(argument, RenameOAuthFriendInput.class);
		
		if (LOG.isInfoEnabled()) {
			// Reads the principal name from the security context, so an authentication must be
			// present for this thread; the guard skips the formatting and lookup entirely when
			// info logging is off.
			LOG.info(String.format("%s - Request '%s' to rename friend server '%s' to '%s' submitted.", SecurityContextHolder.getContext().getAuthentication().getName(),
					input.id(), input.key(), input.newName()));
		}
		
		// The wrapper also receives the input, and its result, either success or ErrorPayload,
		// decides which branch below logs.
		IPayload payload = this.exceptionWrapper.wrap(() -> this.oauthFriendAppService.renameFriend(input), input);
		
		if (payload instanceof ErrorPayload errorPayload) {
			// Errors are logged at warn without an isInfoEnabled guard, so they still appear when
			// info logging is disabled.
			LOG.warn(String.format("%s - Request '%s' to rename friend server '%s' to '%s' failed: %s", SecurityContextHolder.getContext().getAuthentication().getName(),
					input.id(), input.key(), input.newName(), errorPayload));
		} else if (LOG.isInfoEnabled()) {
			LOG.info(String.format("%s - Request '%s' to rename friend server '%s' to '%s' successful: %s", SecurityContextHolder.getContext().getAuthentication().getName(),
					input.id(), input.key(), input.newName(), payload));
		}
		
		return payload;
	}

}
