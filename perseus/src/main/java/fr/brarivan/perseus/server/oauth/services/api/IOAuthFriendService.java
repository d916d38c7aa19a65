/*
 * Declares lookups of an OAuth friend by resource URL (as URL or string), by key or by root
 * services URI, each returning an Optional.
 */
package fr.brarivan.perseus.server.oauth.services.api;

import fr.brarivan.perseus.server.oauth.boundedcontexts.OAuthFriend;

import java.net.URL;
import java.util.Optional;

/**
 * Friend OAuth service interface.
 * 
 */
public interface IOAuthFriendService {

	Optional<OAuthFriend> findOAuthFriendForResource(URL url);

	Optional<OAuthFriend> findOAuthFriendForResource(String url);

	Optional<OAuthFriend> findFriendByKey(String key);

	Optional<OAuthFriend> findFriendByRootServicesURI(String rootServicesURI);
}
