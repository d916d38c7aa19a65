/*
 * Resolves the oauthFriends field of the Viewer GraphQL type by logging the query under the
 * current principal's name and returning the friend list from the friend application service as
 * is.
 */
package fr.brarivan.perseus.server.oauth.app.graphql.query;

import fr.brarivan.perseus.server.oauth.app.graphql.OAuthFriendDTO;
import fr.brarivan.perseus.server.oauth.app.services.api.IOAuthFriendApplicationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContextHolder;

@QueryDataFetcher(type = "Viewer", field = "oauthFriends")
public class OAuthFriendsDataFetcher implements IDataFetcherWithFieldCoordinates<List<OAuthFriendDTO>> {

	private static final Logger LOG = LoggerFactory.getLogger(OAuthFriendsDataFetcher.class);
	
	private final IOAuthFriendApplicationService oauthFriendAppService;
	
	public OAuthFriendsDataFetcher(IOAuthFriendApplicationService oauthFriendService) {
		this.oauthFriendAppService = Objects.requireNonNull(oauthFriendService);
	}
	
	@Override
	public List<OAuthFriendDTO> get(DataFetchingEnvironment environment) throws Exception {
		if (LOG.isInfoEnabled()) {
			LOG.info(String.format("%s - GraphQL Query oauthFriends issued", SecurityContextHolder.getContext().getAuthentication().getName()));
		}
		// The application service already returns DTOs, so unlike the consumer fetchers no
		// conversion happens here; the list is passed to GraphQL exactly as returned.
		return this.oauthFriendAppService.getAllFriends();
	}

}
