/*
 * Handles the registerFriendPAT mutation. Jackson converts the raw input argument into a
 * UserFriendPATInput, which goes to the registration service; the service result is then mapped to
 * either a success payload or an ErrorPayload. Each request is logged with the authenticated user
 * name, the request id and the friend key before and after registration, with a failure logged at
 * warn level along with the error payload.
 */
package fr.brarivan.perseus.server.polarion.app.controllers.mutation;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.polarion.app.api.IUserFriendPATRegistrationService;
import fr.brarivan.perseus.server.polarion.app.graphql.RegisterFriendPATSuccessPayload;
import fr.brarivan.perseus.server.polarion.app.graphql.UserFriendPATInput;
import fr.brarivan.perseus.server.polarion.domain.boundedcontexts.pat.UserFriendPAT;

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

/**
 * Data fetcher associated with the {@code Mutation#registerFriendPAT} GraphQL field.
 * 
 */
@MutationDataFetcher(type = "Mutation", field = "registerFriendPAT")
public class MutationRegisterFriendPATDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

    private static final Logger LOG = LoggerFactory.getLogger(MutationRegisterFriendPATDataFetcher.class);

    private final ObjectMapper objectMapper;

    private final IUserFriendPATRegistrationService userFriendPATRegistrationService;

    public MutationRegisterFriendPATDataFetcher(ObjectMapper objectMapper, IUserFriendPATRegistrationService userFriendPATRegistrationService) {
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.userFriendPATRegistrationService = Objects.requireNonNull(userFriendPATRegistrationService);
    }

    @Override
    public IPayload get(DataFetchingEnvironment environment) throws Exception {
        Object argument = environment.getArgument("input");
        // The argument is an untyped GraphQL value; convertValue maps its entries onto the fields
        // of the input type.
        UserFriendPATInput input = this.objectMapper.convertValue(argument, UserFriendPATInput.class);

        // The level check skips building the message with String.format when info logging is off;
        // the messages carry only the request id and friend key, never the submitted PAT.
        if (LOG.isInfoEnabled()) {
            LOG.info(String.format("%s - Request '%s' to store in-memory credentials for the friend server '%s' using a PAT submitted.", SecurityContextHolder.getContext().getAuthentication().getName(), input.id(), input.friendKey()));
        }

        IPayload payload = this.register(input);
        // The outcome is read from the payload type, so a registration failure still goes back to
        // the client as data and is only logged at warn level.
        if (payload instanceof ErrorPayload errorPayload) {
            LOG.warn(String.format("%s - Request '%s' to store in-memory credentials for the friend server '%s' using a PAT failed: %s", SecurityContextHolder.getContext().getAuthentication().getName(), input.id(), input.friendKey(), errorPayload));
        } else if (LOG.isInfoEnabled()) {
            LOG.info(String.format("%s - Request '%s' to store in-memory credentials for the friend server '%s' using a PAT successful.", SecurityContextHolder.getContext().getAuthentication().getName(), input.id(), input.friendKey()));
        }
        return payload;
    }

    /**
     * Wraps the service result in a payload that echoes the request id, so the client can match
     * the answer to its mutation.
     */
    private IPayload register(UserFriendPATInput input) {
        IResult<UserFriendPAT> result = this.userFriendPATRegistrationService.registerUserFriendPAT(input);

        if (result instanceof Success) {
            return new RegisterFriendPATSuccessPayload(input.id(), input.friendKey());
        } else {
            // Any result that is not a Success is cast to Failure, and its message becomes the
            // text of the error payload.
            Failure<?> failure = (Failure<?>) result;
            return new ErrorPayload(input.id(), failure.message());
        }
    }
}
