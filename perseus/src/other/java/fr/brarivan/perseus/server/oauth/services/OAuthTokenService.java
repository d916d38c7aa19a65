/*
 * Keeps one OAuth 1 token per pair of friend key and current account, in a shared in-memory map
 * and, for access tokens only, in the repository. Every method first resolves the calling account,
 * then works under a lock on the map, so the cache check, repository read or write and map update
 * happen as one step against other threads. Reads fall back to the repository on a cache miss and
 * refill the map; tokens that are not access tokens live only in the map.
 */
package fr.brarivan.perseus.server.oauth.services;

import fr.brarivan.perseus.server.common.services.api.ICurrentAccountService;
import fr.brarivan.perseus.server.oauth.api.IOAuth1Token;
import fr.brarivan.perseus.server.oauth.api.IOAuth1TokenService;
import fr.brarivan.perseus.server.oauth.dto.OAuthToken;
import fr.brarivan.perseus.server.oauth.entities.IOAuthAccessToken;
import fr.brarivan.perseus.server.oauth.entities.IOAuthEntityFactory;
import fr.brarivan.perseus.server.oauth.repositories.IOAuthAccessTokenRepository;

import java.time.Clock;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.util.Pair;
import org.springframework.stereotype.Service;

/**
 * Implementation of the {@link IOAuth1TokenService} interface, which stores tokens in both a cache
 * and a JPA repository.
 */
@Service
public class OAuthTokenService implements IOAuth1TokenService {

    @Autowired
    private IOAuthAccessTokenRepository oauthAccessTokenRepository;

    @Autowired
    private ICurrentAccountService currentAccountService;

    @Autowired
    private IOAuthEntityFactory oauthEntityFactory;
    
    /**
     * Keyed by the pair (friend key, account ID); also the monitor every method here locks on.
     */
    @Autowired
    @Qualifier("friendTokenCache")
    private Map<Pair<String, UUID>, IOAuth1Token> friendTokenCache;

    @Autowired
    @Qualifier("microSecondClock")
    private Clock clock;
    

    @Override
    public Optional<IOAuth1Token> getCurrentOAuthToken(String oauthFriendKey) {
        UUID accountId = currentAccountService.getCurrentAccountId();
        Pair<String, UUID> pair = Pair.of(oauthFriendKey, accountId);
        synchronized (friendTokenCache) {
            IOAuth1Token result = friendTokenCache.get(pair);
            // On a miss only a persisted access token can be found; it is rebuilt from its token
            // and secret and cached, so later calls skip the repository.
            if (result == null) {
                // try to read from repository
                Optional<IOAuthAccessToken> accessToken = oauthAccessTokenRepository.findByFriendAndAccountId(oauthFriendKey, accountId);
                if (accessToken.isPresent()) {
                    IOAuthAccessToken oAuthAccessToken = accessToken.get();
                    result = new OAuthToken(oAuthAccessToken.getToken(), oAuthAccessToken.getSecret(), true);
                    friendTokenCache.put(pair, result);
                }
            }
            // Empty when neither the map nor the repository holds a token for this friend and
            // account.
            return Optional.ofNullable(result);
        }
    }

    @Override
    public void forgetOAuthToken(IOAuth1Token oauthToken, String oauthFriendKey) {
        UUID accountId = currentAccountService.getCurrentAccountId();
        Pair<String, UUID> pair = Pair.of(oauthFriendKey, accountId);
        synchronized (friendTokenCache) {
            if (oauthToken.isAccessToken()) {
                // Access tokens are deleted by their token string, which serves as the entity ID.
                oauthAccessTokenRepository.deleteById(oauthToken.getToken());
            }
            // The map entry for this friend and account is dropped whatever token it holds, even
            // one different from the argument.
            friendTokenCache.remove(pair);
        }
    }

    @Override
    public void storeOAuthToken(IOAuth1Token oauthToken, String oauthFriendKey) {
        UUID accountId = currentAccountService.getCurrentAccountId();
        Pair<String, UUID> pair = Pair.of(oauthFriendKey, accountId);
        synchronized (friendTokenCache) {
            if (oauthToken.isAccessToken()) {
                // just to make sure there's only one token per account & friend, delete previous ones  
                oauthAccessTokenRepository.deleteByFriendAndAccountId(oauthFriendKey, accountId);
                IOAuthAccessToken accessToken = oauthEntityFactory.createAccessToken();
                accessToken.setAccountId(accountId);
                accessToken.setFriendKey(oauthFriendKey);
                accessToken.setToken(oauthToken.getToken());
                accessToken.setSecret(oauthToken.getSecret());
                accessToken.setCreationDate(clock.instant());
                oauthAccessTokenRepository.save(accessToken);
            }
            // Any token kind replaces the cached one, so a non-access token overwrites a cached
            // access token for the pair while the stored row stays and is reloaded once the map
            // entry is forgotten.
            friendTokenCache.put(pair, oauthToken);
        }
    }

}
