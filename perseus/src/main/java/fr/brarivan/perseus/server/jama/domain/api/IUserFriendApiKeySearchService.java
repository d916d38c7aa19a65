/*
 * Finds the stored API key for one user and one OAuth friend; an empty Optional means no key was
 * found.
 */
package fr.brarivan.perseus.server.jama.domain.api;

import fr.brarivan.perseus.server.jama.domain.boundedcontexts.apikey.UserFriendApiKey;
import fr.brarivan.perseus.server.oauth.entities.IOAuthFriend;

import java.util.Optional;
import java.util.UUID;

public interface IUserFriendApiKeySearchService {

    Optional<UserFriendApiKey> findUserFriendApiKey(UUID userId, IOAuthFriend friend);
}
