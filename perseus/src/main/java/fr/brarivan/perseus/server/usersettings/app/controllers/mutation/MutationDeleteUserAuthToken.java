/*
 * Handles the deleteUserAuthToken mutation by turning the GraphQL input into a
 * DeleteUserAuthTokenInput, finding the delete service that accepts the token's type and returning
 * a success or error payload. The account id comes from the current-account service rather than
 * from the input and is passed to the delete service with the token id. Each request is logged
 * under the authenticated user's name before and after the attempt.
 */
package fr.brarivan.perseus.server.usersettings.app.controllers.mutation;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.common.services.api.ICurrentAccountService;
import fr.brarivan.perseus.server.usersettings.app.DeleteUserAuthTokenInput;
import fr.brarivan.perseus.server.usersettings.app.DeleteUserAuthTokenSuccessPayload;
import fr.brarivan.perseus.server.usersettings.services.api.IUserAuthTokenDeleteService;

import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.components.graphql.api.IExceptionWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Deletes a user auth token.
 *
 */
@MutationDataFetcher(type = "Mutation", field = "deleteUserAuthToken")
public class MutationDeleteUserAuthToken implements IDataFetcherWithFieldCoordinates<IPayload> {

	private static final Logger LOG = LoggerFactory.getLogger(MutationDeleteUserAuthToken.class);

	private final ObjectMapper objectMapper;

	private final IExceptionWrapper exceptionWrapper;
	
	private final ICurrentAccountService currentAccountService;
	
	/**
	 * Candidates are checked in list order, and only the first one whose test accepts the type is
	 * used.
	 */
	private final List<IUserAuthTokenDeleteService> userAuthTokenDeleteServices;

	public MutationDeleteUserAuthToken(ObjectMapper objectMapper, IExceptionWrapper exceptionWrapper, ICurrentAccountService currentAccountService, 
			List<IUserAuthTokenDeleteService> userAuthTokenDeleteServices) {
		this.objectMapper = Objects.requireNonNull(objectMapper);
		this.exceptionWrapper = Objects.requireNonNull(exceptionWrapper);
		this.currentAccountService = Objects.requireNonNull(currentAccountService);
		this.userAuthTokenDeleteServices = Objects.requireNonNull(userAuthTokenDeleteServices);
	}

	@Override
	public IPayload get(DataFetchingEnvironment environment) throws Exception {
		Object argument = environment.getArgument("input");
		// Jackson maps the raw argument map onto the record, so a missing field fails the record's
		// null checks here, before any logging or deletion.
		DeleteUserAuthTokenInput input = this.objectMapper.convertValue(argument, DeleteUserAuthTokenInput.class);

		if (LOG.isInfoEnabled()) {
			LOG.info(String.format("%s - Request '%s' to delete a user auth token of type '%s' submitted",
					SecurityContextHolder.getContext().getAuthentication().getName(), input.id(), input.tokenType()));
		}

		// Resolved before the exceptionWrapper call, not inside it.
		UUID accountId = currentAccountService.getCurrentAccountId();
		
		IPayload payload = this.exceptionWrapper.wrap(() -> {
			
			// If two services both accept a type T, only the first in the list deletes. If no
			// service accepts the type, the result is the 'not supported' error.
			return this.userAuthTokenDeleteServices.stream()
				.filter(s -> s.test(input.tokenType()))
				.findFirst()
				.map(s -> {
					// A false return means nothing was deleted and becomes an ErrorPayload instead
					// of an exception. The whole input is also passed to the service.
					if (s.deleteUserAuthToken(accountId, input.tokenId(), input.tokenType(), input)) {
						return new DeleteUserAuthTokenSuccessPayload(input.id(), input.tokenId(), input.tokenType());
					}
					return new ErrorPayload(input.id(), "The token could not be deleted, maybe it didn't exist anymore.");
				})
				.orElseGet(() -> new ErrorPayload(input.id(), "The token could not be deleted because its type is not supported."));

		}, input);
		

		// Failure and success are told apart only by payload type, so any payload that is not an
		// ErrorPayload is logged as successful.
		if (payload instanceof ErrorPayload errorPayload) {
			LOG.info(String.format("%s - Request '%s' to delete a user auth token of type '%s' failed: %s",
					SecurityContextHolder.getContext().getAuthentication().getName(), input.id(), input.tokenType(),
					errorPayload));
		} else if (LOG.isInfoEnabled()) {
			LOG.info(String.format("%s - Request '%s' to delete a user auth token of type '%s' successful.",
					SecurityContextHolder.getContext().getAuthentication().getName(), input.id(), input.tokenType()));
		}

		// In both failure cases above, the client receives an ErrorPayload carrying the request id
		// rather than a GraphQL error.
		return payload;
	}
}
