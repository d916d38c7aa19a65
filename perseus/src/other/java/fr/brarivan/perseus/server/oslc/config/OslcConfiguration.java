/*
 * Spring configuration for the OSLC layer: it scans the oslc package and declares beans for OSLC
 * query handling, a URI builder factory rooted at the configured host name, and a composed URI
 * provider built on that factory. Outside the test profiles it also exposes a builder that turns a
 * URL into a predicate over OAuth friends. That predicate, FriendSupportURL, matches a friend
 * whose root services URI shares the URL's scheme, host and port. For OAUTH1 friends it also
 * fetches the friend's root services through the shared provider and requires the URL to fall
 * inside the friend's OAuth domain.
 */
package fr.brarivan.perseus.server.oslc.config;

import fr.brarivan.oslc.query.where.OQWhereFactory;
import fr.brarivan.perseus.server.common.ComposedUriProvider;
import fr.brarivan.perseus.server.common.services.api.IUriProvider;
import fr.brarivan.perseus.server.meta.services.api.IMetaclassRegistry;
import fr.brarivan.perseus.server.meta.util.MetaclassUriProvider;
import fr.brarivan.perseus.server.oauth.entities.IOAuthFriend;
import fr.brarivan.perseus.server.oslc.api.IOslcRootServices;
import fr.brarivan.perseus.server.oslc.discovery.OslcRootServicesLookup;
import fr.brarivan.perseus.server.oslc.query.OQPredicateProducer;
import fr.brarivan.perseus.server.oslc.query.impl.OQValueProducer;
import fr.brarivan.perseus.server.oslc.query.impl.OQWherefactoryImpl;
import fr.brarivan.perseus.server.oslc.util.OslcModelObjectUriProvider;
import fr.brarivan.perseus.server.oslc.util.OslcModelUriProvider;
import fr.brarivan.perseus.server.oslc.util.OslcProjectUriProvider;
import fr.brarivan.perseus.server.util.DiagramUriProvider;
import fr.brarivan.perseus.server.util.IconUriProvider;
import fr.brarivan.perseus.server.util.ModelObjectMetaclassUriProvider;
import fr.brarivan.perseus.server.util.SourceUriProvider;

import java.net.URI;
import java.net.URL;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.Scope;
import org.springframework.lang.NonNull;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.util.DefaultUriBuilderFactory;
import org.springframework.web.util.UriBuilderFactory;

@Configuration
@ComponentScan("fr.brarivan.perseus.server.oslc")
public class OslcConfiguration implements WebMvcConfigurer {
	
	private static final Logger LOG = LoggerFactory.getLogger(OslcConfiguration.class);
	
	@NonNull
	private final OslcProperties oslcProps;
	
	@NonNull
	private final IOslcRootServices.Provider rootServicesProvider;
	@NonNull
	private final HttpClientBuilder basicHttpClientBuilder;

	public OslcConfiguration(OslcProperties oslcProps, IOslcRootServices.Provider rootServicesProvider, HttpClientBuilder basicHttpClientBuilder) {
		this.oslcProps = Objects.requireNonNull(oslcProps);
		this.rootServicesProvider = Objects.requireNonNull(rootServicesProvider);
		this.basicHttpClientBuilder = Objects.requireNonNull(basicHttpClientBuilder);
	}

	/**
	 * Prototype scope makes Spring create a new producer for each injection or lookup, so separate
	 * users never share one instance.
	 */
	@Bean
	@Scope("prototype")
	protected OQPredicateProducer predicateProducer() {
		return new OQPredicateProducer();
	}

	/**
	 * The qualifier selects the host-rooted factory declared by oslcUriBuilderFactory, and that
	 * one factory is passed to every provider in the chain.
	 */
	@Bean
	IUriProvider oslcUriProvider(@Qualifier("oslcUriBuilderFactory") UriBuilderFactory uriBuilderFactory, IMetaclassRegistry mcRegistry) {
		final ComposedUriProvider prov = new ComposedUriProvider();
		return prov.with(new SourceUriProvider(uriBuilderFactory))
				.with(new IconUriProvider(uriBuilderFactory, mcRegistry))
				.with(new MetaclassUriProvider(uriBuilderFactory, mcRegistry))
				.with(new ModelObjectMetaclassUriProvider(uriBuilderFactory, mcRegistry))
				.with(new OslcModelObjectUriProvider(uriBuilderFactory))
				.with(new DiagramUriProvider(uriBuilderFactory))
				.with(new OslcProjectUriProvider(uriBuilderFactory))
				.with(new OslcModelUriProvider(uriBuilderFactory));
	}

	@Bean
	protected OQWhereFactory oqWhereFactory() {
		// Singleton scope by default, unlike the two producers, so a single where factory is
		// shared.
		return new OQWherefactoryImpl();
	}

	@Bean
	@Scope("prototype")
	protected OQValueProducer oqValueProducer() {
		return new OQValueProducer();
	}

	/**
	 * The configured host name is the base URI, so relative URIs expanded by this factory resolve
	 * against it.
	 */
	@Bean
	protected UriBuilderFactory oslcUriBuilderFactory() {
		return new DefaultUriBuilderFactory(oslcProps.getHostName());
	}
	
	/**
	 * The profile expression removes this bean whenever either the test or the nooauthtest profile
	 * is active, so anything that injects it must be absent or optional under those profiles.
	 */
	@Bean
	@Profile("!test && !nooauthtest")
	protected Function<URL, Predicate<IOAuthFriend>> oauthFriendSupportsURLPredicateBuilder() {
		// Each call creates a new predicate for the given URL; all of them share the
		// configuration's root services provider.
		return url -> new FriendSupportURL(url, rootServicesProvider);
	}
	
	/**
	 * A non-static inner class, so each instance also holds a reference to its enclosing
	 * configuration.
	 */
	public class FriendSupportURL implements Predicate<IOAuthFriend> {

		@NonNull
		private final URL url;
		@NonNull
		private final IOslcRootServices.Provider rootServicesProvider;

		public FriendSupportURL(URL url, IOslcRootServices.Provider rootServicesProvider) {
			this.url = url;
			this.rootServicesProvider = rootServicesProvider;
		}

		@Override
		public boolean test(IOAuthFriend friend) {
			final URI friendURI = URI.create(friend.getRootServicesURI());
			final boolean canMatch = friendURI.getScheme().equals(url.getProtocol())
								&& friendURI.getHost().equals(url.getHost())
								&& friendURI.getPort() == url.getPort();
			// Friends of any other type are accepted on the scheme, host and port match alone.
			if (canMatch && "OAUTH1".equals(friend.getType())) {
				try {
					// an OAuth 1 friend must also declare the URL within its OAuth domain
					return ((OslcRootServicesLookup) this.rootServicesProvider.getRootServices(new URL(friend.getRootServicesURI()))).oauthDomainContains(this.url);
				} catch (Exception e) {
					// Any failure is logged as a warning and the friend is rejected, not
					// propagated.
					LOG.warn(String.format("Exception while trying to reach friend '%s' (%s): %s", friend.getName(), friend.getRootServicesURI(), e.getMessage()));
				}
				return false;
			}
			return canMatch;
		}
	}
}
