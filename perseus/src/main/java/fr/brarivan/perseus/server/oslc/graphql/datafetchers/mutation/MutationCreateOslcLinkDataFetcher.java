/*
 * Handles the createOslcLink mutation. It converts the "input" argument into an
 * UpdateModelObjectOslcLinksInput and logs the request. It then runs the link update for the given
 * model through IModelLockService, inside a Spring transaction and wrapped by IExceptionWrapper. A
 * lock timeout or interrupt is turned into an ErrorPayload carrying the request id. Every outcome
 * is logged, at WARN for an ErrorPayload and at INFO otherwise, and then returned.
 */
package fr.brarivan.perseus.server.oslc.graphql.datafetchers.mutation;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.oslc.api.IOslcLinkService;
import fr.brarivan.perseus.server.oslc.api.graphql.UpdateModelObjectOslcLinksInput;
import fr.brarivan.perseus.server.services.api.IModelLockService;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;
import java.util.concurrent.TimeoutException;

import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.components.graphql.api.IExceptionWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.annotation.Transactional;

/**
 * Data fetcher creating OSLC links.
 */
@MutationDataFetcher(type = "Mutation", field = "createOslcLink")
public class MutationCreateOslcLinkDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

	/**
	 * Argument containing the key friendly with OAuth-enabled OSLC platforms.
	 */
	public static final String OAUTH_FRIEND_KEY_ARGUMENT = "oauthFriendKey";

	/**
	 * Argument containing the URI of the OSLC Service Provider catalog of the targetted OSLC platform.
	 */
	public static final String SERVICE_PROVIDER_URI_ARGUMENT = "serviceProviderURI";

	private static final Logger LOG = LoggerFactory.getLogger(MutationCreateOslcLinkDataFetcher.class);

	private final ObjectMapper objectMapper;

	private final IExceptionWrapper exceptionWrapper;

	private final IOslcLinkService oslcLinkService;

	/**
	 * Runs the link update while holding the lock for the model id given in the input, so that
	 * concurrent edits of one model are run one after another through this service.
	 */
	private final IModelLockService modelLockService;

	public MutationCreateOslcLinkDataFetcher(
			ObjectMapper objectMapper,
			IExceptionWrapper exceptionWrapper,
			IOslcLinkService oslcLinkService,
			IModelLockService modelLockService) {
		// @formatter:off
		this.objectMapper = Objects.requireNonNull(objectMapper);
		this.exceptionWrapper = Objects.requireNonNull(exceptionWrapper);
		this.oslcLinkService = Objects.requireNonNull(oslcLinkService);
		this.modelLockService = Objects.requireNonNull(modelLockService);
		// @formatter:on
	}

	/**
	 * When get is reached through the Spring proxy, the lock-and-update call runs inside one
	 * transaction.
	 */
	@Override
	@Transactional
	public IPayload get(DataFetchingEnvironment environment) throws Exception {
		Object argument = environment.getArgument("input");
		final UpdateModelObjectOslcLinksInput input = this.objectMapper.convertValue(argument, UpdateModelObjectOslcLinksInput.class);
		// The model id picks both the lock to take and the number shown in the log messages.
		long modelId = input.modelId();
        // The count is the size of the change set's adds list; with two links added, the message
        // reads "to add 2 OSLC link(s)".
        if (LOG.isInfoEnabled()) {
            LOG.info(String.format(
                    "%s - Request '%s' in editing context '%s' to add %d OSLC link(s) in model %d from object '%s' (id='%s') submitted.",
                    SecurityContextHolder.getContext().getAuthentication().getName(),
                    input.id(), input.editingContextId(),
                    input.changes().adds().size(), modelId,
                    input.changes().objectTitle(), input.changes().objectId()));
        }
		var payload = this.exceptionWrapper.wrap(() -> {
			try {
				// The method reference makes lockAndRun call updateModelObjectLinks with this same
				// input once the lock on modelId is held.
				return this.modelLockService.lockAndRun(modelId, input, this.oslcLinkService::updateModelObjectLinks);
			} catch (TimeoutException | InterruptedException e) {
				// A lock timeout or interrupt becomes an ErrorPayload with the request id, so the
				// client gets a normal failure payload instead of a raw exception. The interrupt
				// flag is restored here.
				if (e instanceof InterruptedException) {
					Thread.currentThread().interrupt();
				}
				// The exception message becomes the error text shown to the client.
				return new ErrorPayload(input.id(), e.getMessage());
			}
		}, input);
        // The failure branch logs whatever the INFO setting; it covers lock timeouts and
        // exceptions that the wrapper turned into payloads.
        if (payload instanceof ErrorPayload errorPayload) {
            LOG.warn(String.format(
                    "%s - Request '%s' in editing context '%s' to create %d OSLC link(s) in model %d from object '%s' (id='%s') failed: %s",
                    SecurityContextHolder.getContext().getAuthentication().getName(),
                    input.id(), input.editingContextId(),
                    input.changes().adds().size(), modelId,
                    input.changes().objectTitle(), input.changes().objectId(),
                    errorPayload));
        } else if (LOG.isInfoEnabled()) {
            LOG.info(String.format(
                    "%s - Request '%s' in editing context '%s' to create %d OSLC link(s) in model %d from object '%s' (id='%s') successful: %s",
                    SecurityContextHolder.getContext().getAuthentication().getName(),
                    input.id(), input.editingContextId(),
                    input.changes().adds().size(), modelId,
                    input.changes().objectTitle(), input.changes().objectId(), payload));
        }
		// The payload is returned as built, whether it reports success or failure.
		return payload;
	}
}
