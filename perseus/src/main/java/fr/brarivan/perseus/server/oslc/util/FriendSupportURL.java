/*
 * Decides whether a registered friend serves a given URL. Scheme, host and port must be equal, and
 * for a friend of type OAUTH1 the first path segment must match too, so that several OAuth1
 * friends on one server can be told apart.
 */
package fr.brarivan.perseus.server.oslc.util;

import fr.brarivan.perseus.server.oauth.boundedcontexts.OAuthFriend;

import java.net.URI;
import java.net.URL;
import java.util.Objects;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FriendSupportURL implements Predicate<OAuthFriend> {

	private static final Logger LOG = LoggerFactory.getLogger(FriendSupportURL.class);

	private final URL url;

	public FriendSupportURL(URL url) {
		this.url = Objects.requireNonNull(url);
	}

	@Override
	public boolean test(OAuthFriend friend) {
		URI friendURI = URI.create(friend.getRootServicesUri());
		boolean canMatch = friendURI.getScheme().equals(url.getProtocol()) && friendURI.getHost().equals(url.getHost())
				&& friendURI.getPort() == url.getPort();
		if (canMatch && "OAUTH1".equals(friend.getType())) {
			// OAuth1 friends are told apart by the first segment of their path
			String urlPath = url.getPath();
			if (urlPath != null && urlPath.length() > 1) {
				String friendPath = friendURI.getPath();
				if (friendPath != null && friendPath.length() > 1) {
					// The segment runs from after the leading slash to the next slash or the end:
					// /jazz/rootservices gives jazz and /jazz alone also gives jazz, so those two
					// match.
					int urlIndexOfSlash = urlPath.indexOf('/', 1);
					if (urlIndexOfSlash < 0) {
						urlIndexOfSlash = urlPath.length();
					}
					String urlSegment1 = urlPath.substring(1, urlIndexOfSlash);
					int friendIndexOfSlash = friendPath.indexOf('/', 1);
					if (friendIndexOfSlash < 0) {
						friendIndexOfSlash = friendPath.length();
					}
					String friendSegment1 = friendPath.substring(1, friendIndexOfSlash);
					return Objects.equals(urlSegment1, friendSegment1);
				}
				// A friend URI with no path beyond the root slash cannot be matched for OAuth1, so
				// it is refused.
				LOG.warn(String.format("Friend URL '%s' has no path.", friendURI));
				return false;
			}
			LOG.warn(String.format("URL '%s' has not enough information to determine which friend supports it.", url));
			return false;
		}
		return canMatch;
	}
}
