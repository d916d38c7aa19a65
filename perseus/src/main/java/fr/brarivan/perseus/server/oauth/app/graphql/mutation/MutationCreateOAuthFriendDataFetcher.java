/*
 * Resolves the createOAuthFriend GraphQL mutation by the same steps as the plain friend creation.
 * The argument map becomes a CreateOAuthFriendInput, the request is logged with the caller's name
 * and root services URI, and createOAuthFriend on the application service runs through the
 * exception wrapper. An ErrorPayload result is logged as a failed OAuth 1.0 registration, any
 * other as a success, and the payload is returned as is.
 */
package fr.brarivan.perseus.server.oauth.app.graphql.mutation;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.oauth.app.graphql.CreateOAuthFriendInput;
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

@MutationDataFetcher(type = "Mutation", field = "createOAuthFriend")
public class MutationCreateOAuthFriendDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {
    private static final Logger LOG = LoggerFactory.getLogger(MutationCreateOAuthFriendDataFetcher.class);

    private final ObjectMapper objectMapper;
    private final IExceptionWrapper exceptionWrapper;
    private final IOAuthFriendApplicationService oauthFriendAppService;

    /**
     * The service is required to be non-null here, so a wiring problem surfaces at startup rather
     * than inside a request.
     */
    public MutationCreateOAuthFriendDataFetcher(ObjectMapper objectMapper, IExceptionWrapper exceptionWrapper, IOAuthFriendApplicationService createOAuthFriendAppService) {
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.exceptionWrapper = Objects.requireNonNull(exceptionWrapper);
        this.oauthFriendAppService = Objects.requireNonNull(createOAuthFriendAppService);
    }

    @Override
    public IPayload get(DataFetchingEnvironment environment) throws Exception {
        Object argument = environment.getArgument("input"); // $NON-NLS-1$
        // Conversion runs outside the wrapper, so a null secret or URI makes the record
        // constructor throw and the exception leaves get directly. The secret is never written to
        // the log lines below.
        CreateOAuthFriendInput input = this.objectMapper.convertValue(argument, CreateOAuthFriendInput.class);
        if (LOG.isInfoEnabled()) {
            LOG.info(String.format("%s - Request '%s' to register an OAuth-1.0 friend server '%s' at %s submitted.", SecurityContextHolder.getContext().getAuthentication().getName(), input.id(), input.name(), input.rootServicesURI()));
        }
        // Only the service call is wrapped, and the input is handed to wrap alongside the
        // supplier.
        IPayload payload = this.exceptionWrapper.wrap(() -> this.oauthFriendAppService.createOAuthFriend(input), input);

        // The pattern match binds errorPayload so the failure message can include it. Every
        // non-error payload falls to the success branch.
        if (payload instanceof ErrorPayload errorPayload) {
            LOG.warn(String.format("%s - Request '%s' to register an OAuth-1.0 friend server '%s' at %s failed: %s", SecurityContextHolder.getContext().getAuthentication().getName(), input.id(), input.name(), input.rootServicesURI(), errorPayload));
        } else if (LOG.isInfoEnabled()) {
            LOG.info(String.format("%s - Request '%s' to register an OAuth-1.0 friend server '%s' at %s successful: %s", SecurityContextHolder.getContext().getAuthentication().getName(), input.id(), input.name(), input.rootServicesURI(), payload));
        }
        return payload;
    }
}
