/*
 * Declares a lookup of an optional UserFriendPAT for a pair made of a user id and an OAuthFriend.
 */
package fr.brarivan.perseus.server.polarion.domain.api;

import fr.brarivan.perseus.server.oauth.boundedcontexts.OAuthFriend;
import fr.brarivan.perseus.server.polarion.domain.boundedcontexts.pat.UserFriendPAT;

import java.util.Optional;
import java.util.UUID;

public interface IUserFriendPATSearchService {

    Optional<UserFriendPAT> findUserFriendPAT(UUID userId, OAuthFriend oAuthFriend);

}
