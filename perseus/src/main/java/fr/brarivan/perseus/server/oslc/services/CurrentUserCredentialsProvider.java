/*
 * Keeps HTTP client credentials per authentication scope and per current account, so users sharing
 * this provider each see only their own credentials. Each scope gets its own ehcache cache,
 * created on the first setCredentials for it, whose entries expire after the configured validity.
 * Every operation acts on the account returned by currentAccountService at call time.
 */
package fr.brarivan.perseus.server.oslc.services;

import fr.brarivan.perseus.server.common.services.api.ICurrentAccountService;

import java.time.Duration;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;
import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.ExpiryPolicyBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component("currentUserCredentialsProvider")
public class CurrentUserCredentialsProvider implements CredentialsProvider {

	@Autowired
	private ICurrentAccountService currentAccountService;

	@Autowired
	private CacheManager cacheManager;

	/**
	 * ISO-8601 duration read by Duration.parse; the default PT8H keeps credentials for eight hours
	 * after they are put.
	 */
	@Value("${perseus.oslc.credentials.validity:PT8H}")
	private String credentialsValidity;

	/*
	 * Map from auth scope to a cache of credentials keyed by account id
	 */
	private final ConcurrentHashMap<AuthScope, Cache<UUID, Credentials>> credentialsMapByFriendKey = new ConcurrentHashMap<>();

	@Override
	public void setCredentials(AuthScope authscope, Credentials credentials) {
		final UUID accountId = currentAccountService.getCurrentAccountId();
		// The cache is created lazily and named after the scope's string form; each holds at most
		// 100 accounts on heap.
		credentialsMapByFriendKey.computeIfAbsent(authscope,
				s -> cacheManager.createCache(authscope.toString(), CacheConfigurationBuilder.newCacheConfigurationBuilder(UUID.class, Credentials.class,
						ResourcePoolsBuilder.heap(100)).withExpiry(ExpiryPolicyBuilder
								.timeToLiveExpiration(Duration.parse(credentialsValidity)))
						.build()))
				.put(accountId, credentials);
	}

	@Override
	public Credentials getCredentials(AuthScope authscope) {
		final UUID accountId = currentAccountService.getCurrentAccountId();
		// Null when no credentials were ever set for the scope, none exist for this account, or
		// the entry has expired.
		return Optional.ofNullable(credentialsMapByFriendKey.get(authscope)).map(map -> map.get(accountId))
				.orElse(null);
	}

	@Override
	public void clear() {
		final UUID accountId = currentAccountService.getCurrentAccountId();
		synchronized (credentialsMapByFriendKey) {
			// Only the current account's entries are removed; the per-scope caches themselves stay
			// in place.
			credentialsMapByFriendKey.values().stream().forEach(map -> map.remove(accountId));
		}
	}

}
