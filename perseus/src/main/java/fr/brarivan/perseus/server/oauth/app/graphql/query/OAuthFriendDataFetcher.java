/*
 * Reads the key argument, logs the caller and key, then looks the friend up through the injected
 * service and maps any match to a DTO. The service, set once at construction, is the only state.
 */
package fr.brarivan.perseus.server.oauth.app.graphql.query;

import fr.brarivan.perseus.server.oauth.app.graphql.OAuthFriendDTO;
import fr.brarivan.perseus.server.oauth.entities.IOAuthFriend;
import fr.brarivan.perseus.server.oauth.services.api.IOAuthFriendService;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;
import java.util.Optional;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Resolves Viewer.oauthFriend, finding a friend server by its key.
 */
@QueryDataFetcher(type = "Viewer", field = "oauthFriend")
public class OAuthFriendDataFetcher implements IDataFetcherWithFieldCoordinates<Optional<OAuthFriendDTO>> {

	private static final Logger LOG = LoggerFactory.getLogger(OAuthFriendDataFetcher.class);
	
	private final IOAuthFriendService friendService;
	
	public OAuthFriendDataFetcher(IOAuthFriendService friendService) {
		// Fails at construction, not on the first query, when no friend service is supplied.
		this.friendService = Objects.requireNonNull(friendService);
	}

	@Override
	public Optional<OAuthFriendDTO> get(DataFetchingEnvironment environment) throws Exception {
		// The key is used as given, with no trimming or null check before the lookup.
		String friendKey = environment.getArgument("key");
		// The guard skips formatting the message and reading the security context when INFO
		// logging is off.
		if (LOG.isInfoEnabled()) {
			LOG.info(String.format("%s - GraphQL Query oauthFriend issued for friend server key='%s'", SecurityContextHolder.getContext().getAuthentication().getName(), friendKey));
		}
		Optional<? extends IOAuthFriend> optFriend = this.friendService.findFriendByKey(friendKey);
		// An empty Optional becomes a null field, so an unknown key is not reported as an error.
		return optFriend.map(OAuthFriendDTO::fromEntity);
	}

}
