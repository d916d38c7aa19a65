/*
 * Deletes an outgoing OAuth 1.0 access token that an account holds for a friend server. After
 * checking the type, it loads the stored access token and drops it if another account owns it. It
 * then rebuilds an OAuthToken from the stored id, token and secret, and asks the OAuth token
 * service to forget it for the token's friend key. Unlike the consumer variant, success means only
 * that forgetOAuthToken returned without throwing.
 */
package fr.brarivan.perseus.server.oauth.app.services;

import fr.brarivan.perseus.server.oauth.api.IOAuth1TokenService;
import fr.brarivan.perseus.server.oauth.boundedcontexts.repositories.IOAuthAccessTokenRepository;
import fr.brarivan.perseus.server.oauth.dto.OAuthToken;
import fr.brarivan.perseus.server.usersettings.dto.UserAuthTokenType;
import fr.brarivan.perseus.server.usersettings.services.api.IUserAuthTokenDeleteService;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class OAuthFriendUserAuthTokenDeleteService implements IUserAuthTokenDeleteService {

    private static final Logger LOG = LoggerFactory.getLogger(OAuthFriendUserAuthTokenDeleteService.class);

    private final IOAuthAccessTokenRepository accessTokenRepository;
    private final IOAuth1TokenService oauthTokenService;

    public OAuthFriendUserAuthTokenDeleteService(IOAuthAccessTokenRepository accessTokenRepository, IOAuth1TokenService oauthTokenService) {
        this.accessTokenRepository = Objects.requireNonNull(accessTokenRepository);
        this.oauthTokenService = Objects.requireNonNull(oauthTokenService);
    }

    @Override
    public boolean test(UserAuthTokenType t) {
        return t == UserAuthTokenType.OAUTH1_ACCESS;
    }

    @Override
    public boolean deleteUserAuthToken(UUID accountId, String tokenId, UserAuthTokenType tokenType, ICause cause) {
        // The type check runs before parsing, so a wrong type fails first even when the id is also
        // malformed.
        if (!test(tokenType)) {
            throw new IllegalArgumentException("The given token must be an OAuth-1.0 outgoing Access Token");
        }
        // A malformed id throws here, outside the try, instead of producing false.
        UUID tokenUUID = UUID.fromString(tokenId);
        return accessTokenRepository.findById(tokenUUID).filter(t -> accountId.equals(t.getAccount().getId()))
                .map(token -> {
                    // The token is rebuilt from the persisted value and secret, so the token
                    // service receives exactly what was stored.
                    OAuthToken oauthToken = new OAuthToken(token.getId(), token.getToken(), token.getSecret(), true);
                    try {
                        // The friend key tells the service which friend server the token belongs
                        // to; no return value is checked.
                        oauthTokenService.forgetOAuthToken(oauthToken, token.getFriendKey(), cause);
                        return true;
                    } catch (Exception e) {
                        // Any exception from forgetting the token is logged by class name and
                        // message and turned into false.
                        LOG.warn(String.format("%s trying to delete user auth token (friend access token): %s", e.getClass().getSimpleName(), e.getMessage()));
                        return false;
                    }
                }).orElse(false);
    }
}
