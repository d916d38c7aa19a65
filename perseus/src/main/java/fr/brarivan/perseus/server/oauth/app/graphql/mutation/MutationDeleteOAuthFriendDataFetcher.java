/*
 * Resolves the deleteOAuthFriend GraphQL mutation. It converts the argument map to a
 * DeleteOAuthFriendInput, logs the unregister request with the caller's name and the friend key,
 * and calls IOAuthFriendApplicationService.deleteFriend inside the exception wrapper. The outcome
 * is logged as a warning when it is an ErrorPayload and at info otherwise, and the payload is
 * returned unchanged.
 */
package fr.brarivan.perseus.server.oauth.app.graphql.mutation;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.oauth.app.graphql.DeleteOAuthFriendInput;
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

@MutationDataFetcher(type = "Mutation", field = "deleteOAuthFriend")
public class MutationDeleteOAuthFriendDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {
    private static final Logger LOG = LoggerFactory.getLogger(MutationDeleteOAuthFriendDataFetcher.class);

    private final ObjectMapper objectMapper;
    private final IExceptionWrapper exceptionWrapper;
    private final IOAuthFriendApplicationService oauthFriendAppService;

    /**
     * The injected application service and the other collaborators must be non-null, or
     * construction fails.
     */
    public MutationDeleteOAuthFriendDataFetcher(ObjectMapper objectMapper, IExceptionWrapper exceptionWrapper, IOAuthFriendApplicationService deleteOAuthFriendAppService) {
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.exceptionWrapper = Objects.requireNonNull(exceptionWrapper);
        this.oauthFriendAppService = Objects.requireNonNull(deleteOAuthFriendAppService);
    }

    @Override
    public IPayload get(DataFetchingEnvironment environment) throws Exception {
        Object argument = environment.getArgument("input"); // $NON-NLS-1$
        // A missing key makes Jackson's conversion throw here, outside the wrapper, so the failure
        // leaves get as an exception rather than as a payload.
        DeleteOAuthFriendInput input = this.objectMapper.convertValue(argument, DeleteOAuthFriendInput.class);
        if (LOG.isInfoEnabled()) {
            LOG.info(String.format("%s - Request '%s' to unregister friend server '%s' submitted.", SecurityContextHolder.getContext().getAuthentication().getName(), input.id(), input.key()));
        }
        // The deletion runs in a supplier so the wrapper controls how its exceptions are turned
        // into a payload.
        IPayload payload = this.exceptionWrapper.wrap(() -> this.oauthFriendAppService.deleteFriend(input), input);

        // Only an ErrorPayload is reported as a failure, and every other result is logged as a
        // successful unregistration when info logging is enabled.
        if (payload instanceof ErrorPayload errorPayload) {
            LOG.warn(String.format("%s - Request '%s' to unregister friend server '%s' failed: %s", SecurityContextHolder.getContext().getAuthentication().getName(), input.id(), input.key(), errorPayload));
        } else if (LOG.isInfoEnabled()) {
            LOG.info(String.format("%s - Request '%s' to unregister friend server '%s' successful: %s", SecurityContextHolder.getContext().getAuthentication().getName(), input.id(), input.key(), payload));
        }
        return payload;
    }
}
