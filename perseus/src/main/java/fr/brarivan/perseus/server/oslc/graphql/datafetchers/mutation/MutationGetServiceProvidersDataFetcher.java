/*
 * Handles the getServiceProviders GraphQL mutation. It converts the "input" argument, looks up the
 * OAuth friend by key, opens an RDF REST client for that friend and asks
 * ServiceProviderCatalogService for the friend's service providers, keeping only those with both a
 * title and an about value. A success yields a GetServiceProvidersSuccessPayload carrying the
 * request id. An AuthenticationRequired failure is turned into a payload by
 * IAuthenticationRequiredHandler, and any other exception becomes an ErrorPayload. Each stage logs
 * the user name from the Spring Security context, so an Authentication must be present there.
 */
package fr.brarivan.perseus.server.oslc.graphql.datafetchers.mutation;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.common.auth.AuthenticationRequired;
import fr.brarivan.perseus.server.oauth.api.IAuthenticationRequiredHandler;
import fr.brarivan.perseus.server.oauth.entities.IOAuthFriend;
import fr.brarivan.perseus.server.oauth.boundedcontexts.repositories.IOAuthFriendRepository;
import fr.brarivan.perseus.server.oslc.api.IRdfRestClient;
import fr.brarivan.perseus.server.oslc.api.IRdfRestClientFactory;
import fr.brarivan.perseus.server.oslc.api.graphql.GetServiceProvidersInput;
import fr.brarivan.perseus.server.oslc.api.graphql.GetServiceProvidersSuccessPayload;
import fr.brarivan.perseus.server.oslc.rdf.oslc.core.ServiceProvider;
import fr.brarivan.perseus.server.oslc.services.ServiceProviderCatalogService;

import graphql.schema.DataFetchingEnvironment;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Data fetcher for the GraphQL getServiceProviders mutations.
 */
@MutationDataFetcher(type = "Mutation", field = "getServiceProviders")
public class MutationGetServiceProvidersDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

	private static final Logger LOG = LoggerFactory.getLogger(MutationGetServiceProvidersDataFetcher.class);

	/**
	 * Spring injects these five collaborators into fields, and none is checked for null, so the
	 * fetcher only works as a Spring-managed bean.
	 */
	@Autowired
	private ObjectMapper objectMapper;

	@Autowired
	private IAuthenticationRequiredHandler oauthExceptionHandler;

	@Autowired
	private IOAuthFriendRepository friendRepository;

	@Autowired
	private ServiceProviderCatalogService serviceProviderCatalogService;

	@Autowired
	private IRdfRestClientFactory rdfRestClientFactory;


	@Override
	public IPayload get(DataFetchingEnvironment environment) {
		Object argument = environment.getArgument("input");
		final GetServiceProvidersInput input = objectMapper.convertValue(argument, GetServiceProvidersInput.class);

		if (LOG.isInfoEnabled()) {
			LOG.info(String.format("%s - Request '%s' to load service providers of Friend server '%s' at '%s' submitted.",
					SecurityContextHolder.getContext().getAuthentication().getName(),
					input.id(),
					input.oauthFriendKey(),
					input.rootServicesURI()));
		}

		try {
			// If an exception is thrown here, the error and the messages will be sent to the user
			// Check the logs to know for sure what happened

			// get the friend
			String friendKey = input.oauthFriendKey();
			// An unknown key raises an IllegalArgumentException with no cause, so the generic
			// handler reports its toString, e.g. "java.lang.IllegalArgumentException: Unable to
			// find OAuth Friend with key abc".
			IOAuthFriend friend = friendRepository.findById(friendKey)
					.orElseThrow(() ->
							new IllegalArgumentException(String.format("Unable to find OAuth Friend with key %s", friendKey)));

			IPayload payload = null;

			// The try-with-resources closes the client after the catalog call, whether the call
			// returns or throws.
			try (IRdfRestClient rdfRestClient = rdfRestClientFactory.createRdfRestClient(friend)) {
				try {
					// Filtering happens before the payload and the success log are built, so both
					// the returned list and the logged count exclude dropped providers.
					List<ServiceProvider> result = serviceProviderCatalogService
							.getServiceProviders(input, rdfRestClient)
							.stream()
							.filter(this::isValidForGraphQL)
							.toList();
					payload = new GetServiceProvidersSuccessPayload(input.id(), result);
					if (LOG.isInfoEnabled()) {
						LOG.info(String.format("%s - Request '%s' to load service providers of Friend server '%s' at '%s' returns %d service providers.",
								SecurityContextHolder.getContext().getAuthentication().getName(),
								input.id(),
								input.oauthFriendKey(),
								input.rootServicesURI(),
								result.size()));
					}
				} catch (RuntimeException e) {

					// The catalog call may wrap AuthenticationRequired in another
					// RuntimeException; rethrowing the cause lets the dedicated catch below build
					// an authentication payload instead of a generic ErrorPayload.
					if (e.getCause() instanceof AuthenticationRequired) {
						throw (AuthenticationRequired) e.getCause();
					} else {
						throw e;
					}
				} catch (IOException e) {
					// Wrapping makes the IOException the cause, so the generic handler below
					// reports the IO message rather than the wrapper's.
					throw new InvocationTargetException(e);
				}
			} catch (IOException e) {
			}
			return payload;

		} catch (AuthenticationRequired e) {
			LOG.info(String.format("%s - Request '%s' to load service providers of Friend server '%s' at '%s' rejected because authentication with friend server is required: %s",
					SecurityContextHolder.getContext().getAuthentication().getName(),
					input.id(),
					input.oauthFriendKey(),
					input.rootServicesURI(),
					e.getMessage()));
			// This payload is returned in place of an ErrorPayload and is tied to the same request
			// id.
			return oauthExceptionHandler.toPayload(e, input.id());

		} catch (Exception e) {

			IPayload payload;
			// The message comes from the cause when there is one. For example, an
			// IOException("Connection refused") wrapped above yields "Connection refused". A cause
			// without a message falls back to its toString, and an exception with no cause uses
			// its own toString.
			Throwable t = e.getCause();
			if (t != null) {
				if (t.getMessage() != null) {
					payload = new ErrorPayload(input.id(), t.getMessage());
				} else {
					payload = new ErrorPayload(input.id(), String.valueOf(t));
				}
			} else {
				payload = new ErrorPayload(input.id(), String.valueOf(e));
			}

			LOG.warn(String.format("%s - Request '%s' to load service providers of Friend server '%s' at '%s' failed: %s",
					SecurityContextHolder.getContext().getAuthentication().getName(),
					input.id(),
					input.oauthFriendKey(),
					input.rootServicesURI(),
					payload));

			return payload;
		}
	}

	/**
	 * A provider passes only when both its title and its about value are non-null; others are
	 * dropped without any log entry.
	 */
	private boolean isValidForGraphQL(ServiceProvider sp) {
		return sp.getTitle() != null && sp.getAbout() != null;
	}
}
