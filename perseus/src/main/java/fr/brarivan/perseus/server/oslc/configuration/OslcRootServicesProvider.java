/*
 * Resolves the OSLC root services document for a URL and also serves it as an OAuth service
 * provider lookup. A URL is first offered to the injected delegates; the first delegate that
 * accepts it answers directly. Otherwise the result comes from a heap cache keyed by URL, or on a
 * miss from an HTTP GET whose body is parsed and cached. Cache size and time to live come from
 * OslcProperties and are fixed when the component is built.
 */
package fr.brarivan.perseus.server.oslc.configuration;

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
import org.springframework.stereotype.Component;

@Component
public class OslcRootServicesProvider implements
		IOslcRootServices.IProvider,
		IOAuthServiceProviderLookup.IProvider {

	private final HttpClientPool httpClientPool;
	private final OslcProperties oslcProps;
	/**
	 * Tried in list order; only the first delegate whose test accepts the URL is used.
	 */
	private final List<IOslcRootServicesProviderDelegate> delegates;
	
	private Cache<URL, OslcRootServicesLookup> cache;

	public OslcRootServicesProvider(
			OslcProperties oslcProps,
			HttpClientPool httpClientPool,
			CacheManager cacheManager,
			List<IOslcRootServicesProviderDelegate> delegates) {
		super();
		this.oslcProps = Objects.requireNonNull(oslcProps);
		this.httpClientPool = Objects.requireNonNull(httpClientPool);
		this.delegates = Objects.requireNonNull(delegates);
		
		final CacheConfiguration<URL, OslcRootServicesLookup> cacheConfiguration = CacheConfigurationBuilder
				.newCacheConfigurationBuilder(URL.class, OslcRootServicesLookup.class,
						ResourcePoolsBuilder.heap(oslcProps.getRootservicesCacheSize()))
				.withExpiry(ExpiryPolicyBuilder.timeToLiveExpiration(Duration.ofSeconds(oslcProps.getRootservicesCacheValiditySec())))
				.build();
		// The cache is registered under this alias on the shared manager, so this constructor
		// expects that alias not to be taken yet.
		this.cache = cacheManager.createCache("oslc.rootservices", cacheConfiguration);
	}

	/**
	 * @see IOslcRootServices.IProvider#getRootServices(URL)
	 */
	@Override
	public IOslcRootServices getRootServices(URL rootServicesURL)
			throws IOException {
		final Optional<IOslcRootServicesProviderDelegate> optExtension = delegates.stream()
				.filter(candidate -> candidate.test(rootServicesURL))
				.findFirst();
		if (optExtension.isPresent()) {
			// Delegate answers bypass the cache entirely and are fetched anew on each call.
			return optExtension.get().getRootServices(rootServicesURL);
		} else {
			// Returns null when the URL was never stored or its entry has outlived the configured
			// validity.
			OslcRootServicesLookup res = cache.get(rootServicesURL);
			if (res == null) {
				try (final CloseableHttpClient httpClient = (CloseableHttpClient) httpClientPool.getHttpClient(rootServicesURL)) {
					final HttpGet req = new HttpGet(rootServicesURL.toString());
					try (final CloseableHttpResponse resp = httpClient.execute(req)) {
						// Only 2xx responses are parsed; for example a 404 throws an IOException
						// with the URL, code and reason phrase, and nothing is cached, so the next
						// call retries the request.
						if (resp.getStatusLine().getStatusCode() >= 200 && resp.getStatusLine().getStatusCode() < 300) {
							res = OslcRootServicesLookup.build(resp.getEntity().getContent(), rootServicesURL.toString());
							// Caching happens after a successful parse, so a document that fails
							// to parse is not stored.
							cache.put(rootServicesURL, res);
						} else {
							throw new IOException(String.format("Exception while trying to reach friend at URL %s: %d %s", 
									rootServicesURL, resp.getStatusLine().getStatusCode(), resp.getStatusLine().getReasonPhrase()));
						}
					}
				}
				
			}
			return res;
		}
	}

	@Override
	public IOAuthServiceProviderLookup getOAuthServiceProvider(URL rootServicesURL) throws IOException {
		// The cast holds only when the object from getRootServices also implements
		// IOAuthServiceProviderLookup; otherwise it throws ClassCastException.
		return (IOAuthServiceProviderLookup) getRootServices(rootServicesURL);
	}

}
