/*
 * Resolves the friendURL field of the GraphQL ExtConfiguration type. It parses the configuration's
 * URI into a URL, asks the OAuth friend service for the friend that serves that resource, and
 * returns that friend's root services URI.
 */
package fr.brarivan.perseus.server.oslc.globalconf.api.graphql.datafetchers;

import fr.brarivan.perseus.server.oauth.entities.IOAuthFriend;
import fr.brarivan.perseus.server.oauth.services.api.IOAuthFriendService;
import fr.brarivan.perseus.server.oslc.globalconf.api.graphql.ExtConfigurationDTO;

import graphql.schema.DataFetchingEnvironment;

import java.net.URL;
import java.util.Optional;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.springframework.beans.factory.annotation.Autowired;

@QueryDataFetcher(type = "ExtConfiguration", field = "friendURL")
public class ExtConfigurationFriendUrlDataFetcher implements IDataFetcherWithFieldCoordinates<String> {

	@Autowired
	private IOAuthFriendService oauthFriendService;

	@Override
	public String get(DataFetchingEnvironment environment) throws Exception {
		ExtConfigurationDTO config = environment.getSource();
		// new URL throws MalformedURLException when the configuration URI is not a valid URL; that
		// checked exception leaves get through its throws clause.
		Optional<String> optFriendURL = this.oauthFriendService.findOAuthFriendForResource(new URL(config.uri())).map(IOAuthFriend::getRootServicesURI);
		// When no friend is found, the method throws an IllegalArgumentException naming the URI
		// instead of returning null, so the field fails rather than resolving to null.
		return optFriendURL.orElseThrow(() -> new IllegalArgumentException(String.format("Unable to find an OAuth friend for the configuration %s", config.uri())));
	}

}
