/*
 * Resolves the oauthFriendByRootServicesURI field of the Viewer GraphQL type. It finds a friend
 * server by its root services URI through the friend service and returns it as an OAuthFriendDTO
 * wrapped in an Optional. The lookup is logged at info under the current principal's name.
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

@QueryDataFetcher(type = "Viewer", field = "oauthFriendByRootServicesURI")
public class OAuthFriendByRootServicesURIDataFetcher implements IDataFetcherWithFieldCoordinates<Optional<OAuthFriendDTO>> {

	private static final Logger LOG = LoggerFactory.getLogger(OAuthFriendByRootServicesURIDataFetcher.class);
	
	private final IOAuthFriendService friendService;
	
	public OAuthFriendByRootServicesURIDataFetcher(IOAuthFriendService friendService) {
		this.friendService = Objects.requireNonNull(friendService);
	}

	@Override
	public Optional<OAuthFriendDTO> get(DataFetchingEnvironment environment) throws Exception {
		String rootServicesURI = environment.getArgument("rootServicesURI");
		if (LOG.isInfoEnabled()) {
			LOG.info(String.format("%s - GraphQL Query oauthFriend issued for friend server rootServicesURI='%s'", SecurityContextHolder.getContext().getAuthentication().getName(), rootServicesURI));
		}
		Optional<? extends IOAuthFriend> optFriend = this.friendService.findFriendByRootServicesURI(rootServicesURI);
		// Optional.map applies fromEntity only when a friend was found; an empty result stays
		// empty and no conversion runs.
		return optFriend.map(OAuthFriendDTO::fromEntity);
	}

}
