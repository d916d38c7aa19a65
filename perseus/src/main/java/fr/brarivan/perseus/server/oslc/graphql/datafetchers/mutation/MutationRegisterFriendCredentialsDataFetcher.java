/*
 * Handles the registerFriendCredentials mutation. It converts the "input" argument into
 * BasicCredentialsInput and looks up the friend by key through IOAuthFriendService. When the
 * friend is found, it stores a username/password pair in CurrentUserCredentialsProvider under an
 * AuthScope built from the friend's root services URL and the given realm. An unknown friend or an
 * unparseable root services URI ends in an ErrorPayload. A success returns a
 * RegisterFriendCredentialsSuccessPayload with the request id and friend key. Log lines record the
 * login but never the password.
 */
package fr.brarivan.perseus.server.oslc.graphql.datafetchers.mutation;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.oauth.entities.IOAuthFriend;
import fr.brarivan.perseus.server.oauth.services.api.IOAuthFriendService;
import fr.brarivan.perseus.server.oslc.api.graphql.BasicCredentialsInput;
import fr.brarivan.perseus.server.oslc.api.graphql.RegisterFriendCredentialsSuccessPayload;
import fr.brarivan.perseus.server.oslc.services.CurrentUserCredentialsProvider;

import graphql.schema.DataFetchingEnvironment;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;
import java.util.Optional;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Mutation to store basic authentication credentials for an OSLC friend. The
 * credentials are kept in memory, for the current user.
 *
 */
@MutationDataFetcher(type = "Mutation", field = "registerFriendCredentials")
public class MutationRegisterFriendCredentialsDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

	private static final Logger LOG = LoggerFactory.getLogger(MutationRegisterFriendCredentialsDataFetcher.class);

	private final ObjectMapper objectMapper;
	private final IOAuthFriendService friendService;
	private final CurrentUserCredentialsProvider currentUserCredentialsProvider;

	/**
	 * Each dependency is required non-null, so a null argument throws NullPointerException at
	 * construction.
	 */
	public MutationRegisterFriendCredentialsDataFetcher(ObjectMapper objectMapper,
			IOAuthFriendService friendService,
			CurrentUserCredentialsProvider currentUserCredentialsProvider) {


		this.objectMapper = Objects.requireNonNull(objectMapper);
		this.friendService = Objects.requireNonNull(friendService);
		this.currentUserCredentialsProvider = Objects.requireNonNull(currentUserCredentialsProvider);
	}

	@Override
	public IPayload get(DataFetchingEnvironment environment) throws Exception {
		Object argument = environment.getArgument("input");
		BasicCredentialsInput input = objectMapper.convertValue(argument, BasicCredentialsInput.class);

		if (LOG.isInfoEnabled()) {
			LOG.info(String.format("%s - Request '%s' to store in-memory credentials for the friend server '%s' with security realm '%s' using login '%s' submitted.",
					SecurityContextHolder.getContext().getAuthentication().getName(),
					input.id(), input.friendKey(), input.realm(), input.login()));
		}

		Optional<? extends IOAuthFriend> friendByKey = friendService.findFriendByKey(input.friendKey());
		// register runs only when the friend is present; an absent friend yields the "does not
		// exist" ErrorPayload without touching the credentials provider.
		IPayload payload = friendByKey.map(friend -> this.register(friend, input))
				.orElseGet(() -> new ErrorPayload(input.id(), "This friend server does not exist."));

		// Both failure cases, the missing friend and the invalid URL from register, are recognized
		// by payload type alone and logged at warn.
		if (payload instanceof ErrorPayload) {
			ErrorPayload errorPayload = (ErrorPayload) payload;
			LOG.warn(String.format("%s - Request '%s' to store in-memory credentials for the friend server '%s' with security realm '%s' using login '%s' failed: %s",
					SecurityContextHolder.getContext().getAuthentication().getName(),
					input.id(), input.friendKey(), input.realm(), input.login(), errorPayload));
		} else {
			if (LOG.isInfoEnabled()) {
				LOG.info(String.format("%s - Request '%s' to store in-memory credentials for the friend server '%s' with security realm '%s' using login '%s' successful.",
						SecurityContextHolder.getContext().getAuthentication().getName(),
						input.id(), input.friendKey(), input.realm(), input.login()));
			}
		}
		return payload;
	}

	/**
	 * Stores the given credentials to an in-memory credential provider, for the
	 * context of the current authenticated user, and for a specific OSLC friend.
	 * 
	 * @param friend the target OSLC friend
	 * @param input the credentials
	 * @return either an ErrorPayload or a RegisterFriendCredentialsSuccessPayload
	 */
	private IPayload register(IOAuthFriend friend, BasicCredentialsInput input) {

		URL friendURL;
		try {
			// Only the host and port of this URL reach the scope; the path of the root services
			// URI plays no part.
			friendURL = new URL(friend.getRootServicesURI());
		} catch (MalformedURLException e) {
			return new ErrorPayload(input.id(), "This friend has an invalid URL.");
		}

		UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(input.login(), input.password());
		AuthScope scope;
		if (friendURL.getPort() <= 0) {
			scope = new AuthScope(friendURL.getHost(), friendURL.getDefaultPort(), input.realm(), "BASIC");
		} else {
			scope = new AuthScope(friendURL.getHost(), friendURL.getPort(), input.realm(), "BASIC");
		}

		// No further check is made; the stored pair is exactly what the user submitted, bound to
		// host, port, realm and the BASIC scheme.
		currentUserCredentialsProvider.setCredentials(scope, credentials);
		return new RegisterFriendCredentialsSuccessPayload(input.id(), input.friendKey());
	}

}
