/*
 * Contract of the friend application service: queries return DTOs in a List or an Optional, while
 * create, delete and rename return an IPayload that is either a success payload or an
 * ErrorPayload.
 */
package fr.brarivan.perseus.server.oauth.app.services.api;

import fr.brarivan.perseus.server.oauth.app.graphql.CreateFriendInput;
import fr.brarivan.perseus.server.oauth.app.graphql.CreateOAuthFriendInput;
import fr.brarivan.perseus.server.oauth.app.graphql.DeleteOAuthFriendInput;
import fr.brarivan.perseus.server.oauth.app.graphql.OAuthFriendDTO;
import fr.brarivan.perseus.server.oauth.app.graphql.RenameOAuthFriendInput;

import java.net.URL;
import java.util.List;
import java.util.Optional;

import org.eclipse.sirius.components.core.api.IPayload;

public interface IOAuthFriendApplicationService {

    List<OAuthFriendDTO> getAllFriends();

    IPayload createOAuthFriend(CreateOAuthFriendInput createOAuthFriendInput);

    IPayload createFriend(CreateFriendInput createFriendInput);

    Optional<OAuthFriendDTO> findOAuthFriend(String oauthFriendKey);

    /**
     * Looks the friend up by its root URI rather than by key, unlike the String overload above.
     */
    Optional<OAuthFriendDTO> findOAuthFriend(URL oauthFriendUrl);

    IPayload deleteFriend(DeleteOAuthFriendInput deleteOAuthFriendInput);

    IPayload renameFriend(RenameOAuthFriendInput input);

    /**
     * Gives an empty Optional when no stored friend serves the given resource URL.
     */
    Optional<OAuthFriendDTO> findOAuthFriendForResource(URL resource);
}
