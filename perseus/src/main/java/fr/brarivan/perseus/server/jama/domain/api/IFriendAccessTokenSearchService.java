/*
 * Looks up a friend's OAuth bearer access token, either for the current user or for a given user
 * id; both can throw AuthenticationRequired.
 */
package fr.brarivan.perseus.server.jama.domain.api;

import com.nimbusds.oauth2.sdk.token.BearerAccessToken;

import fr.brarivan.perseus.server.common.auth.AuthenticationRequired;
import fr.brarivan.perseus.server.oauth.entities.IOAuthFriend;

import java.util.UUID;

public interface IFriendAccessTokenSearchService {

    BearerAccessToken getCurrentUserAccessToken(IOAuthFriend friend) throws AuthenticationRequired;

    BearerAccessToken getUserAccessToken(IOAuthFriend friend, UUID userId) throws AuthenticationRequired;

}
