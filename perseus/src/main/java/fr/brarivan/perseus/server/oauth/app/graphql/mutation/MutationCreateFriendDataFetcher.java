/*
 * Resolves the createFriend GraphQL mutation. The raw input map is converted to a
 * CreateFriendInput, the submission is logged with the authenticated user's name, and
 * IOAuthFriendApplicationService.createFriend runs inside the Sirius exception wrapper. The
 * resulting payload is logged as a warning if it is an ErrorPayload and at info level otherwise,
 * then returned unchanged.
 */
package fr.brarivan.perseus.server.oauth.app.graphql.mutation;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.oauth.app.graphql.CreateFriendInput;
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

@MutationDataFetcher(type = "Mutation", field = "createFriend")
public class MutationCreateFriendDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {
    private static final Logger LOG = LoggerFactory.getLogger(MutationCreateFriendDataFetcher.class);

    private final ObjectMapper objectMapper;
    private final IExceptionWrapper exceptionWrapper;
    private final IOAuthFriendApplicationService oauthFriendAppService;

    /**
     * All three collaborators are injected and required to be non-null, so a missing bean fails at
     * construction instead of on the first request.
     */
    public MutationCreateFriendDataFetcher(ObjectMapper objectMapper, IExceptionWrapper exceptionWrapper, IOAuthFriendApplicationService createFriendAppService) {
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.exceptionWrapper = Objects.requireNonNull(exceptionWrapper);
        this.oauthFriendAppService = Objects.requireNonNull(createFriendAppService);
    }

    @Override
    public IPayload get(DataFetchingEnvironment environment) throws Exception {
        Object argument = environment.getArgument("input"); // $NON-NLS-1$
        // Jackson builds the record through its canonical constructor, so a missing name, URI or
        // type throws here. This happens before the exception wrapper is entered, so the failure
        // propagates out of get rather than becoming an ErrorPayload.
        CreateFriendInput input = this.objectMapper.convertValue(argument, CreateFriendInput.class);
        // The guard skips String.format and the security-context lookup when info logging is off.
        if (LOG.isInfoEnabled()) {
            LOG.info(String.format("%s - Request '%s' to register a friend server '%s' at %s submitted.", SecurityContextHolder.getContext().getAuthentication().getName(), input.id(), input.name(), input.rootCatalogURI()));
        }
        // wrap receives a supplier, so the service call runs inside it, and the input is passed
        // along as well. The result may be an ErrorPayload, which the next branch treats as the
        // failure case.
        IPayload payload = this.exceptionWrapper.wrap(() -> this.oauthFriendAppService.createFriend(input), input);

        // Failures are logged at warn level without an isEnabled guard, so they are formatted on
        // every failed request. Any other payload type counts as success.
        if (payload instanceof ErrorPayload errorPayload) {
            LOG.warn(String.format("%s - Request '%s' to register a friend server '%s' at %s failed: %s", SecurityContextHolder.getContext().getAuthentication().getName(), input.id(), input.name(), input.rootCatalogURI(), errorPayload));
        } else if (LOG.isInfoEnabled()) {
            LOG.info(String.format("%s - Request '%s' to register a friend server '%s' at %s successful: %s", SecurityContextHolder.getContext().getAuthentication().getName(), input.id(), input.name(), input.rootCatalogURI(), payload));
        }
        return payload;
    }

}
