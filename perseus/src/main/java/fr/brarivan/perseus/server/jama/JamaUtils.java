/*
 * Recognizes OAuth friends that represent Jama servers, by their type string, and checks that an
 * association URI points at the same server as such a friend, comparing only scheme and authority.
 * Host extraction is delegated to JamaUriUtils after the friend type is checked.
 */
package fr.brarivan.perseus.server.jama;

import fr.brarivan.perseus.server.oauth.entities.IOAuthFriend;

import java.net.URI;

public final class JamaUtils {

	public static final String JAMA_FRIEND_TYPE = "JAMA";

	private JamaUtils() {
	}

	/**
	 * Returns the Jama server host (scheme and authority) of the given Jama friend.
	 */
	public static String getJamaServerHost(IOAuthFriend friend) {
		// Non-Jama friends are rejected before the root services URI is read, so the host is never
		// computed for another server type.
		if (!isJamaFriend(friend)) {
			throw new IllegalArgumentException(("%s is not a Jama Friend").formatted(friend.getName()));
		}
		return JamaUriUtils.getJamaServerHost(friend.getRootServicesURI());
	}

	public static boolean isJamaFriend(IOAuthFriend friend) {
		return JAMA_FRIEND_TYPE.equals(friend.getType());
	}

	public static void checkJama(IOAuthFriend friend, URI associationUri) {
		if (!isJamaFriend(friend)) {
			throw new IllegalArgumentException("The friend must be a Jama Connect server.");
		}
		URI friendURI = URI.create(friend.getRootServicesURI());
		// Resolving "/" against each URI discards path, query and fragment, so the check passes
		// for any association path on the same scheme and authority as the friend.
		if (!associationUri.resolve("/").equals(friendURI.resolve("/"))) {
			throw new IllegalArgumentException("Association must match given Friend");
		}
	}

}
