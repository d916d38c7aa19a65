/*
 * Keeps bearer tokens in memory, indexed first by friend URI and then by account id, and hands a
 * token back only while it passes its validity check.
 */
package fr.brarivan.perseus.server.jama.domain.services;

import fr.brarivan.perseus.server.jama.domain.auth.DatedBearerToken;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Stores API-key-based OAuth2 tokens in memory.
 */
@Component("friendApiKeyAccessTokenProvider")
public class FriendApiKeyAccessTokenProvider {

	private final ConcurrentHashMap<String, Map<UUID, DatedBearerToken>> tokenByAccountMapsByFriendUri;
	
	public FriendApiKeyAccessTokenProvider() {
		this.tokenByAccountMapsByFriendUri = new ConcurrentHashMap<String, Map<UUID, DatedBearerToken>>();
	}

	public void setAccessToken(String friendUri, UUID accountId, DatedBearerToken token) {
	    // computeIfAbsent creates each friend's inner map once, even under concurrent calls. A
	    // later token for the same account replaces the earlier one.
	    tokenByAccountMapsByFriendUri.computeIfAbsent(friendUri, s -> {
            return new ConcurrentHashMap<>();
        })
	    .put(accountId, token);
	}
	
	public Optional<DatedBearerToken> getAccessToken(String friendUri, UUID accountId) {
		return Optional.ofNullable(tokenByAccountMapsByFriendUri.get(friendUri))
		  .map(map -> map.get(accountId))
		  .filter(DatedBearerToken::isValid);
	}

    /**
     * Removes the account's token from every friend's map and leaves the possibly empty inner maps
     * in place.
     */
    public void clearUserTokens(UUID accountId) {
        synchronized(this.tokenByAccountMapsByFriendUri) {
            this.tokenByAccountMapsByFriendUri.values()
              .stream()
              .forEach(map -> map.remove(accountId));
        }
    }
}
