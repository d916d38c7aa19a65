/*
 * Lists an account's outgoing OAuth 1.0 access tokens as UserAuthToken entries of type
 * OAUTH1_ACCESS. Each token's friend server is looked up by key, and its name and root services
 * URI fill the entry. If no friend is found, the name becomes "Deleted Friend server " plus the
 * key, and the URI is empty.
 */
package fr.brarivan.perseus.server.oauth.app.services;

import fr.brarivan.perseus.server.oauth.boundedcontexts.OAuthAccessToken;
import fr.brarivan.perseus.server.oauth.boundedcontexts.OAuthFriend;
import fr.brarivan.perseus.server.oauth.boundedcontexts.repositories.IOAuthAccessTokenRepository;
import fr.brarivan.perseus.server.oauth.services.api.IOAuthFriendService;
import fr.brarivan.perseus.server.usersettings.dto.UserAuthToken;
import fr.brarivan.perseus.server.usersettings.dto.UserAuthTokenType;
import fr.brarivan.perseus.server.usersettings.services.api.IUserAuthTokenSearchService;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Service;

@Service
public class OAuthFriendUserAuthTokenSearchService implements IUserAuthTokenSearchService {

    private final IOAuthAccessTokenRepository accessTokenRepository;
    private final IOAuthFriendService friendService;

    public OAuthFriendUserAuthTokenSearchService(IOAuthAccessTokenRepository accessTokenRepository, IOAuthFriendService friendService) {
        this.accessTokenRepository = Objects.requireNonNull(accessTokenRepository);
        this.friendService = Objects.requireNonNull(friendService);
    }

    @Override
    public List<UserAuthToken> getUserAuthTokens(UUID accountId) {
        List<OAuthAccessToken> tokens = accessTokenRepository.findAllByAccountId(accountId);
        // The friend lookup runs once per token, so an account with five tokens causes five
        // lookups.
        return tokens.stream().map(t -> {
            Optional<OAuthFriend> optFriend = friendService.findFriendByKey(t.getFriendKey());
            // Unlike the consumer listing, this passes false and the friend's root services URI.
            // The string id round-trips through UUID.fromString in the friend delete service.
            return new UserAuthToken(t.getId().toString(), UserAuthTokenType.OAUTH1_ACCESS,
                    optFriend.map(OAuthFriend::getName).orElse("Deleted Friend server " + t.getFriendKey()),
                    t.getCreationDate().toString(), false, optFriend.map(OAuthFriend::getRootServicesUri).orElse(""));
        }).toList();
    }

}
