/*
 * Handles the retryOslcLinks GraphQL mutation by converting the "input" argument, loading the
 * stored resource records for the requested links, and probing the OAuth friend servers those
 * records point to before any retry happens. If a probe reports that authentication is required,
 * the request ends early with the payload built by the authentication handler. Otherwise the link
 * service retries the links while the model lock is held, and any failure inside that call becomes
 * an error payload. The user, request id, editing context, model and link count are logged when
 * the request is submitted, rejected, failed or successful.
 */
package fr.brarivan.perseus.server.oslc.graphql.datafetchers.mutation;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.IExtResource;
import fr.brarivan.perseus.server.IMOExtResource;
import fr.brarivan.perseus.server.common.auth.AuthenticationRequired;
import fr.brarivan.perseus.server.oauth.api.IAuthenticationRequiredHandler;
import fr.brarivan.perseus.server.oauth.boundedcontexts.OAuthFriend;
import fr.brarivan.perseus.server.oauth.services.api.IOAuthFriendService;
import fr.brarivan.perseus.server.oslc.api.IOslcLinkService;
import fr.brarivan.perseus.server.oslc.api.IRdfRestClient;
import fr.brarivan.perseus.server.oslc.api.IRdfRestClientFactory;
import fr.brarivan.perseus.server.oslc.api.graphql.GetServiceProvidersInput;
import fr.brarivan.perseus.server.oslc.api.graphql.OslcLinkToRetryInput;
import fr.brarivan.perseus.server.oslc.api.graphql.RetryOslcLinksInput;
import fr.brarivan.perseus.server.oslc.services.ServiceProviderCatalogService;
import fr.brarivan.perseus.server.repositories.IExtResourceRepository;
import fr.brarivan.perseus.server.repositories.IMOExtResourceRepository;
import fr.brarivan.perseus.server.services.api.IModelLockService;

import graphql.schema.DataFetchingEnvironment;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.components.graphql.api.IExceptionWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * GraphQL Data Fetcher for OSLC link's retry mutation.
 *
 *
 */
@MutationDataFetcher(type = "Mutation", field = "retryOslcLinks")
public class MutationRetryOslcLinksDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

	private static final Logger LOG = LoggerFactory.getLogger(MutationRetryOslcLinksDataFetcher.class);

	private final ObjectMapper objectMapper;

	private final IExceptionWrapper exceptionWrapper;

	private final IOslcLinkService oslcLinkService;

	private final IModelLockService modelLockService;

	private final ServiceProviderCatalogService serviceProviderCatalogService;

	private final IMOExtResourceRepository moExtResourceRepository;

	private final IExtResourceRepository extResourceRepository;

	private final IOAuthFriendService oauthFriendService;

	private final IAuthenticationRequiredHandler oauthExceptionHandler;

	/**
	 * Used only in checkOAuthFriends, to build one RDF REST client for each friend server that
	 * gets probed.
	 */
	private IRdfRestClientFactory rdfRestClientFactory;

	public MutationRetryOslcLinksDataFetcher(ObjectMapper objectMapper, IExceptionWrapper exceptionWrapper, IOslcLinkService oslcLinkService, IModelLockService modelLockService, IMOExtResourceRepository moExtResourceRepository, IExtResourceRepository extResourceRepository, IOAuthFriendService oauthFriendService, ServiceProviderCatalogService serviceProviderCatalogService, IAuthenticationRequiredHandler oauthExceptionHandler, IRdfRestClientFactory rdfRestClientFactory) {
		this.objectMapper = Objects.requireNonNull(objectMapper);
		this.exceptionWrapper = Objects.requireNonNull(exceptionWrapper);
		this.oslcLinkService = Objects.requireNonNull(oslcLinkService);
		this.modelLockService = Objects.requireNonNull(modelLockService);
		this.serviceProviderCatalogService = Objects.requireNonNull(serviceProviderCatalogService);
		this.moExtResourceRepository = Objects.requireNonNull(moExtResourceRepository);
		this.extResourceRepository = Objects.requireNonNull(extResourceRepository);
		this.oauthFriendService = Objects.requireNonNull(oauthFriendService);
		this.oauthExceptionHandler = Objects.requireNonNull(oauthExceptionHandler);
		this.rdfRestClientFactory = Objects.requireNonNull(rdfRestClientFactory);
	}

	@Override
	public IPayload get(DataFetchingEnvironment environment) throws Exception {
		// The argument name must match the mutation's "input" argument, and Jackson maps the raw
		// argument map onto the typed record.
		Object argument = environment.getArgument("input");
		RetryOslcLinksInput input = this.objectMapper.convertValue(argument, RetryOslcLinksInput.class);
		var modelId = input.modelId();

		// The guard skips the String.format call and the security context lookup when info logging
		// is off.
		if (LOG.isInfoEnabled()) {
			LOG.info(String.format("%s - Request '%s' in editing context '%s' and model %d to retry updating %d backlinks submitted.",
					SecurityContextHolder.getContext().getAuthentication().getName(), input.id(), input.editingContextId(), input.modelId(), input.links().size()));
		}

		// All requested link ids are looked up in a single repository call, and the result is
		// copied into an unmodifiable list of the records found.
		final List<IMOExtResource> moers =
				moExtResourceRepository.findAllById(input.links().stream().map(OslcLinkToRetryInput::id).toList()).stream().toList();

		// The authentication check runs before the model lock is taken, so a request that needs a
		// login returns without ever holding the lock.
		try {
			checkOAuthFriends(moers);
		} catch (AuthenticationRequired e) {
			LOG.info(String.format("%s - Request '%s' in editing context '%s' and model %d to retry updating %d backlinks rejected because authentication with friend server '%s' (%s) is required: %s",
					SecurityContextHolder.getContext().getAuthentication().getName(), input.id(), input.editingContextId(), input.modelId(), input.links().size(), e.getFriend().name(), e.getFriend().key(), e.getMessage()));
			return this.oauthExceptionHandler.toPayload(e, input.id());
		}

		// The exception wrapper is given the input along with the work, so it can build its result
		// for this request.
		IPayload payload = this.exceptionWrapper.wrap(() -> {
			try {
				// lockAndRun hands the input to the callback as `in`, and retryLinks runs only
				// while the lock on this model is held.
				return this.modelLockService.lockAndRun(modelId,  input, in -> {
					try {
						return oslcLinkService.retryLinks(in);
					} catch (Exception e) {
						// When the exception has no message, String.valueOf falls back to its
						// toString. For example, a bare NullPointerException yields
						// "java.lang.NullPointerException", so the payload text is never the
						// string "null".
						if (e.getMessage() != null) {
							return new ErrorPayload(in.id(), e.getMessage());
						}
						return new ErrorPayload(in.id(), String.valueOf(e));
					}
				});
			} catch (TimeoutException | InterruptedException e) {
				// Re-setting the interrupt flag keeps the interruption visible to callers after it
				// is converted into a payload.
				if (e instanceof InterruptedException) {
					Thread.currentThread().interrupt();
				}
				return new ErrorPayload(input.id(), e.getMessage());
			}
		}, input);

		// Failures are logged at warn level without a level guard, so they are always formatted
		// and emitted.
		if (payload instanceof ErrorPayload errorPayload) {
			LOG.warn(String.format("%s - Request '%s' in editing context '%s' and model %d to retry updating %d backlinks failed: %s",
					SecurityContextHolder.getContext().getAuthentication().getName(), input.id(), input.editingContextId(), input.modelId(), input.links().size(), errorPayload));
		} else {
			if (LOG.isInfoEnabled()) {
				LOG.info(String.format("%s - Request '%s' in editing context '%s' and model %d to retry updating %d backlinks successful.",
						SecurityContextHolder.getContext().getAuthentication().getName(), input.id(), input.editingContextId(), input.modelId(), input.links().size()));
			}
		}
		return payload;
	}

	/**
	 * Friends are gathered into a set so that each server is probed only once. For example, three
	 * links whose URIs resolve to the same friend cause one probe. A link whose external resource
	 * record cannot be found makes orElseThrow throw, and that exception is not caught here, so it
	 * escapes get.
	 */
	private void checkOAuthFriends(Collection<IMOExtResource> moers) throws AuthenticationRequired {
		final Set<OAuthFriend> friends = new HashSet<>();
		moers.forEach(moer -> {
			final IExtResource extRes = extResourceRepository.findById(moer.getExtResourceId()).orElseThrow();
			try {
				// A URI that is not a valid URL is skipped, so no friend is checked for that
				// resource.
				oauthFriendService.findOAuthFriendForResource(new URL(extRes.getUri()))
						.ifPresent(friend -> friends.add(friend));
			} catch (MalformedURLException e) {
				// Ignore
			}
		});
		for (OAuthFriend friend : friends) {
			// With try-with-resources, each client is closed after its probe, and an IOException
			// from the probe or from closing is ignored.
			try (var rdfRestClient = rdfRestClientFactory.createRdfRestClient(friend)) {
				// Request services : this will attempt to query a ROOT_SERVICE and check authentication of
				// 'rdfRestClient', triggering an AS exchange if needed
				serviceProviderCatalogService.getServiceProviders(new GetServiceProvidersInput(UUID.randomUUID(), friend.getKey(),
						friend.getRootServicesUri()), rdfRestClient);
			} catch (RuntimeException e) {
				// Only a RuntimeException caused by AuthenticationRequired is rethrown. Any other
				// runtime failure is swallowed and the loop moves on to the next friend. The first
				// friend that needs authentication stops the loop, and because a HashSet has no
				// defined order, which friend that is may differ between runs.
				if (e.getCause() instanceof AuthenticationRequired authReq) {
					throw (authReq);
				}
			} catch (IOException e) {
				// Ignore
			}
		}
	}
}
