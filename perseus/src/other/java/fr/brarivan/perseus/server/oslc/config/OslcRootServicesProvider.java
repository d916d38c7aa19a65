/*
 * Resolves OSLC root services documents by URL and serves both root services and OAuth service
 * provider lookups. The first delegate whose test accepts the URL handles the request directly.
 * Otherwise a per-URL Ehcache is consulted, and on a miss the document is fetched with a client
 * from the pool, parsed and cached. The cache size and entry lifetime are read from OslcProperties
 * once, at construction, so later changes to those properties have no effect on an existing
 * instance.
 */
package fr.brarivan.perseus.server.oslc.config;

import fr.brarivan.perseus.server.oauth.api.IOAuthServiceProviderLookup;
import fr.brarivan.perseus.server.oslc.api.IOslcRootServices;
import fr.brarivan.perseus.server.oslc.api.IOslcRootServicesProviderDelegate;
import fr.brarivan.perseus.server.oslc.discovery.OslcRootServicesLookup;

import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.oauth.client.httpclient4.HttpClientPool;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.ehcache.config.CacheConfiguration;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.ExpiryPolicyBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Component
public class OslcRootServicesProvider implements IOslcRootServices.Provider, IOAuthServiceProviderLookup.Provider {

	@NonNull
	private final HttpClientPool httpClientPool;
	@NonNull
	private final OslcProperties oslcProps;
	private final List<IOslcRootServicesProviderDelegate> delegates;
	
	/**
	 * Entries expire a fixed number of seconds after they are written, and the heap holds at most
	 * the configured number of entries.
	 */
	private Cache<URL, OslcRootServicesLookup> cache;

	public OslcRootServicesProvider(OslcProperties oslcProps, HttpClientPool httpClientPool, CacheManager cacheManager, List<IOslcRootServicesProviderDelegate> delegates) {
		this.oslcProps = Objects.requireNonNull(oslcProps);
		this.httpClientPool = Objects.requireNonNull(httpClientPool);
		this.delegates = Objects.requireNonNull(delegates);
		final CacheConfiguration<URL, OslcRootServicesLookup> cacheConfiguration = CacheConfigurationBuilder
				.newCacheConfigurationBuilder(URL.class, OslcRootServicesLookup.class, ResourcePoolsBuilder.heap(oslcProps.getRootservicesCacheSize()))
				.withExpiry(ExpiryPolicyBuilder.timeToLiveExpiration(Duration.ofSeconds(oslcProps.getRootservicesCacheValiditySec())))
				.build();
		// Ehcache refuses to create a second cache under an alias that already exists, so only one
		// instance can be built per CacheManager.
		this.cache = cacheManager.createCache("oslc.rootservices", cacheConfiguration);
	}

	@Override
	public IOslcRootServices getRootServices(URL rootServicesURL) throws IOException {
		// Delegates are tried in list order, and their results bypass the cache entirely.
		final Optional<IOslcRootServicesProviderDelegate> optExtension = this.delegates.stream().filter(candidate -> candidate.test(rootServicesURL)).findFirst();
		if (optExtension.isPresent()) {
			return optExtension.get().getRootServices(rootServicesURL);
		}
		OslcRootServicesLookup res = this.cache.get(rootServicesURL);
		if (res == null) {
			// The pool must hand out CloseableHttpClient instances, or the cast throws.
			try (CloseableHttpClient httpClient = (CloseableHttpClient) this.httpClientPool.getHttpClient(rootServicesURL)) {
				final HttpGet req = new HttpGet(rootServicesURL.toString());
				try (CloseableHttpResponse resp = httpClient.execute(req)) {
					// Only 2xx responses are parsed and cached. A 404, for example, raises an
					// IOException carrying the code and reason. Failures are never cached, so the
					// next call fetches again.
					if (resp.getStatusLine().getStatusCode() >= 200 && resp.getStatusLine().getStatusCode() < 300) {
						res = OslcRootServicesLookup.build(resp.getEntity().getContent(), rootServicesURL.toString());
						this.cache.put(rootServicesURL, res);
					} else {
						throw new IOException(String.format("Exception while trying to reach friend at URL %s: %d %s", rootServicesURL, resp.getStatusLine().getStatusCode(), resp.getStatusLine().getReasonPhrase()));
					}
				}
			}
		}
		return res;
	}

	@Override
	public IOAuthServiceProviderLookup getOAuthServiceProvider(URL rootServicesURL) throws IOException {
		 // Works only when the root services object, whether from a delegate or the cache, also
		 // implements IOAuthServiceProviderLookup; otherwise the cast throws.
		 return (IOAuthServiceProviderLookup) this.getRootServices(rootServicesURL);
	}
}
