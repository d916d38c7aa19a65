/*
 * Keeps OAuth 1 tokens per friend key and current account, backed by an in-memory cache and, for
 * access tokens only, the access-token repository. Each public method resolves the current
 * account, builds a (friend key, account id) pair and then works under a lock on the cache map, so
 * reads, repository changes and cache updates for all pairs are serialized. Lookups fill the cache
 * from the repository on a miss; storing replaces any persisted access token for the pair;
 * forgetting deletes the matching persisted token and evicts the pair.
 */
package fr.brarivan.perseus.server.oauth.services;

import fr.brarivan.perseus.server.common.services.api.ICurrentAccountService;
import fr.brarivan.perseus.server.oauth.api.IOAuth1Token;
import fr.brarivan.perseus.server.oauth.api.IOAuth1TokenService;
import fr.brarivan.perseus.server.oauth.boundedcontexts.OAuthAccessToken;
import fr.brarivan.perseus.server.oauth.boundedcontexts.repositories.IOAuthAccessTokenRepository;
import fr.brarivan.perseus.server.oauth.dto.OAuthToken;

import java.time.Clock;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Profile;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.data.util.Pair;
import org.springframework.stereotype.Service;

/**
 * {@link IOAuth1TokenService} implementation based on Spring Data JDBC.
 *
 */
@Service
@Profile("!mockhttptest")
public class OAuthTokenService implements IOAuth1TokenService {

    private final IOAuthAccessTokenRepository oauthAccessTokenRepository;

    private final ICurrentAccountService currentAccountService;

    /**
     * Cache keyed by friend key and account id; it is also the lock object for every public
     * method.
     */
    private final Map<Pair<String, UUID>, IOAuth1Token> friendTokenCache;

    private final Clock clock;

    public OAuthTokenService(IOAuthAccessTokenRepository oauthAccessTokenRepository,
            ICurrentAccountService currentAccountService,
            @Qualifier("friendTokenCache") Map<Pair<String, UUID>, IOAuth1Token> friendTokenCache,
            @Qualifier("microSecondClock") Clock clock) {
        this.oauthAccessTokenRepository = Objects.requireNonNull(oauthAccessTokenRepository);
        this.currentAccountService = Objects.requireNonNull(currentAccountService);
        this.friendTokenCache = Objects.requireNonNull(friendTokenCache);
        this.clock = Objects.requireNonNull(clock);
    }

    @Override
    public Optional<IOAuth1Token> getCurrentOAuthToken(String oauthFriendKey) {
        final var accountId = this.currentAccountService.getCurrentAccountId();
        final var pair = Pair.of(oauthFriendKey, accountId);
        synchronized (friendTokenCache) {
            IOAuth1Token result = this.friendTokenCache.get(pair);
            // A missing repository entry is not cached, so each later call for that pair queries
            // the repository again.
            if (result == null) {
                final var accessToken = this.oauthAccessTokenRepository
                        .findByFriendAndAccountId(oauthFriendKey, accountId);
                if (accessToken.isPresent()) {
                    final var oAuthAccessToken = accessToken.get();
                    // Tokens loaded from the repository are cached as OAuthToken instances with
                    // the access flag set.
                    result = new OAuthToken(oAuthAccessToken.getId(), oAuthAccessToken.getToken(),
                            oAuthAccessToken.getSecret(), true);
                    this.friendTokenCache.put(pair, result);
                }
            }
            return Optional.ofNullable(result);
        }
    }

    @Override
    public void forgetOAuthToken(IOAuth1Token oauthToken, String oauthFriendKey, ICause cause) {
        final var accountId = this.currentAccountService.getCurrentAccountId();
        final var pair = Pair.of(oauthFriendKey, accountId);
        synchronized (friendTokenCache) {
            // The persisted token is found by friend key and token value, not by account; request
            // tokens are never persisted, so for them only the cache entry is dropped.
            if (oauthToken.isAccessToken()) {
                this.oauthAccessTokenRepository
                        .findByFriendKeyAndToken(oauthFriendKey, oauthToken.getToken())
                        .ifPresent(formerToken -> deleteAccessToken(formerToken, cause));
            }
            this.friendTokenCache.remove(pair);
        }
    }

    @Override
    public void storeOAuthToken(final IOAuth1Token oauthToken, final String oauthFriendKey,
            ICause cause) {
        final var accountId = this.currentAccountService.getCurrentAccountId();
        final var pair = Pair.of(oauthFriendKey, accountId);
        synchronized (this.friendTokenCache) {
            // Example: storing a new access token for friend f deletes the account's existing
            // stored token for f, saves a new entity built with the cause and clock, then caches
            // the given token.
            if (oauthToken.isAccessToken()) {
                this.oauthAccessTokenRepository.findByFriendAndAccountId(oauthFriendKey, accountId)
                        .ifPresent(formerToken -> deleteAccessToken(formerToken, cause));
                final var accessToken = OAuthAccessToken.newOAuthAccessToken()
                        .account(AggregateReference.to(accountId)).friendKey(oauthFriendKey)
                        .token(oauthToken.getToken()).secret(oauthToken.getSecret())
                        .build(cause, this.clock);
                this.oauthAccessTokenRepository.save(accessToken);
            }
            this.friendTokenCache.put(pair, oauthToken);
        }
    }

    /**
     * Disposes the entity with the clock and cause, then deletes it; callers run this while
     * holding the cache lock.
     */
    private void deleteAccessToken(OAuthAccessToken formerToken, ICause cause) {
        formerToken.dispose(this.clock, cause);
        this.oauthAccessTokenRepository.delete(formerToken);
    }

}
