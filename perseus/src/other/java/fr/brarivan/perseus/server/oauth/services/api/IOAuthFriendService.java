/*
 * Declares lookups of an OAuth friend by resource URL, key or root services URI, each returning an
 * Optional.
 */
package fr.brarivan.perseus.server.oauth.services.api;

import fr.brarivan.perseus.server.oauth.entities.IOAuthFriend;

import java.net.URL;
import java.util.Optional;

public interface IOAuthFriendService {
	
	public Optional<IOAuthFriend> findOAuthFriendForResource(URL url);
	/**
	 * Same lookup as above, with the resource given as a String rather than a URL.
	 */
	public Optional<IOAuthFriend> findOAuthFriendForResource(String url);
	public Optional<IOAuthFriend> findFriendByKey(String key);
	public Optional<IOAuthFriend> findFriendByRootServicesURI(String root);

}
