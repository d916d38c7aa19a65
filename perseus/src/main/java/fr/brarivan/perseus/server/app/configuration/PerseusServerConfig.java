/*
 * Defines the application's Spring beans: subscription and exception wiring, two clocks, property
 * mappings loaded from JSON, an Ehcache manager, a composed URI provider, optional in-memory HTTP
 * exchange tracing, an OIDC ID-token decoder factory, an event-processor scheduler and a chat
 * memory. The one piece of state, the injected Environment, is read only later, when the ID-token
 * decoder resolves a signing algorithm for a client registration. Two Clock beans exist, so the
 * UTC clock is marked primary and wins plain Clock injection points.
 */
package fr.brarivan.perseus.server.app.configuration;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.app.properties.PropertyMappingsDefinition;
import fr.brarivan.perseus.server.common.ComposedUriProvider;
import fr.brarivan.perseus.server.common.services.api.IUriProvider;
import fr.brarivan.perseus.server.meta.services.api.IMetaclassRegistry;
import fr.brarivan.perseus.server.meta.util.MetaclassUriProvider;
import fr.brarivan.perseus.server.oslc.util.OslcModelObjectUriProvider;
import fr.brarivan.perseus.server.oslc.util.OslcModelUriProvider;
import fr.brarivan.perseus.server.oslc.util.OslcProjectUriProvider;
import fr.brarivan.perseus.server.util.DiagramUriProvider;
import fr.brarivan.perseus.server.util.IconUriProvider;
import fr.brarivan.perseus.server.util.ModelObjectMetaclassUriProvider;
import fr.brarivan.perseus.server.util.SourceUriProvider;

import java.io.IOException;
import java.time.Clock;
import java.time.Duration;
import java.util.List;
import java.util.Objects;

import org.eclipse.sirius.components.collaborative.api.ISubscriptionManagerFactory;
import org.eclipse.sirius.components.collaborative.representations.SubscriptionManager;
import org.eclipse.sirius.components.collaborative.representations.api.IEventProcessorSubscriptionSchedulerProvider;
import org.eclipse.sirius.components.graphql.api.IExceptionWrapper;
import org.eclipse.sirius.web.starter.ExceptionWrapper;
import org.ehcache.CacheManager;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.chat.memory.ChatMemory;
import org.springframework.ai.chat.messages.Message;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.actuate.web.exchanges.HttpExchangeRepository;
import org.springframework.boot.actuate.web.exchanges.InMemoryHttpExchangeRepository;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.env.Environment;
import org.springframework.core.io.Resource;
import org.springframework.security.oauth2.client.oidc.authentication.OidcIdTokenDecoderFactory;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.jose.jws.MacAlgorithm;
import org.springframework.security.oauth2.jose.jws.SignatureAlgorithm;
import org.springframework.security.oauth2.jwt.JwtDecoderFactory;
import org.springframework.web.util.UriBuilderFactory;

import reactor.core.scheduler.Schedulers;

/**
 * The Perseus server configuration.
 */
@Configuration
public class PerseusServerConfig {
	/** The logger. */
	private static final Logger LOG = LoggerFactory.getLogger(PerseusServerConfig.class);

	/**
	 * Read lazily by the JWS algorithm resolver in idTokenDecoderFactory, each time a client
	 * registration is resolved.
	 */
	private final Environment env;

	public PerseusServerConfig(Environment env) {
		this.env = Objects.requireNonNull(env);
	}

	@Bean
	ISubscriptionManagerFactory subscriptionManagerFactory() {
		// Constructor reference used as the factory, so each request for a subscription manager
		// builds a new SubscriptionManager.
		return SubscriptionManager::new;
	}

	@Bean
	IExceptionWrapper exceptionWrapper() {
		return new ExceptionWrapper();
	}

	/**
	 * Marked primary because microSecondClock is also a Clock; without it, plain Clock injection
	 * points would be ambiguous.
	 */
	@Bean
	@Primary
	Clock clock() {
		return Clock.systemUTC();
	}

	/**
	 * {@link Clock} using microseconds.
	 *
	 * @param clock
	 *            The clock to tick
	 * @return A {@link Clock} ticking each microseconds
	 */
	@Bean
	Clock microSecondClock(Clock clock) {
		// Truncates instants to whole microseconds, e.g. an instant ending in 123456789 ns reads
		// as 123456000 ns.
		return Clock.tick(clock, Duration.ofNanos(1_000));
	}

	/**
	 * The resource defaults to prop-mappings.json on the classpath; a read or parse failure does
	 * not stop startup.
	 */
	@Bean
	PropertyMappingsDefinition propertyMappingsDefinition(
			@Value("${perseus.properties.mappings:classpath:prop-mappings.json}") Resource propMappingsResource) {
		try {
			if (LOG.isInfoEnabled()) {
				LOG.info(String.format("Loading Property Mappings from '%s'", propMappingsResource));
			}
			// Jackson parse errors are IOExceptions too, so malformed JSON also reaches the
			// fallback below.
			PropertyMappingsDefinition result = new ObjectMapper().readerFor(PropertyMappingsDefinition.class)
					.readValue(propMappingsResource.getInputStream());
			return result;
		} catch (IOException e) {
			LOG.error(String.format("Property Mappings could not be loaded from '%s': %s", propMappingsResource,
					e.getMessage()));
			// Falls back to an empty definition, so the application starts without any property
			// mappings.
			return new PropertyMappingsDefinition();
		}
	}

	@Bean
	CacheManager cacheManager() {
		// Passing true initializes the manager immediately; no caches are preconfigured here.
		return CacheManagerBuilder.newCacheManagerBuilder().build(true);
	}

	@Bean
	IUriProvider uriProvider(UriBuilderFactory uriBuilderFactory, IMetaclassRegistry mcRegistry) {
		// Each provider is added through a chained call to with, in the order listed.
		ComposedUriProvider prov = new ComposedUriProvider();
		return prov.with(new SourceUriProvider(uriBuilderFactory)) //
				.with(new IconUriProvider(uriBuilderFactory, mcRegistry)) //
				.with(new MetaclassUriProvider(uriBuilderFactory, mcRegistry)) //
				.with(new ModelObjectMetaclassUriProvider(uriBuilderFactory, mcRegistry))//
				.with(new OslcModelObjectUriProvider(uriBuilderFactory)) //
				.with(new DiagramUriProvider(uriBuilderFactory)) //
				.with(new OslcProjectUriProvider(uriBuilderFactory)) //
				.with(new OslcModelUriProvider(uriBuilderFactory));
	}

	/**
	 * Only created when perseus.http.tracing equals in-memory; otherwise no exchange repository
	 * bean is defined here.
	 */
	@Bean
	@ConditionalOnProperty(prefix = "perseus.http", name = "tracing", havingValue = "in-memory")
	HttpExchangeRepository httpTraceRepository() {
		return new InMemoryHttpExchangeRepository();
	}

	@Bean
	JwtDecoderFactory<ClientRegistration> idTokenDecoderFactory() {
		OidcIdTokenDecoderFactory idTokenDecoderFactory = new OidcIdTokenDecoderFactory();
		// Looks up perseus.oauth2.signing.algorithm.<registrationId>, trying signature algorithms
		// before MAC ones; e.g. HS256 is not a SignatureAlgorithm, so the MacAlgorithm HS256 is
		// returned.
		idTokenDecoderFactory.setJwsAlgorithmResolver((clientRegistration) -> {
			String registrationId = clientRegistration.getRegistrationId();
			String explicitAlgorithmName = this.env.getProperty("perseus.oauth2.signing.algorithm." + registrationId);
			if (explicitAlgorithmName != null) {
				SignatureAlgorithm sigAlg = SignatureAlgorithm.from(explicitAlgorithmName);
				if (sigAlg != null) {
					return sigAlg;
				}
				MacAlgorithm macAlg = MacAlgorithm.from(explicitAlgorithmName);
				if (macAlg != null) {
					return macAlg;
				}
			}
			// Reached when the property is absent or names an unknown algorithm; that case logs
			// nothing.
			return SignatureAlgorithm.RS256;
		});
		return idTokenDecoderFactory;
	}

	/**
	 * Yields to any other scheduler provider bean; Schedulers.single returns Reactor's shared
	 * single-thread scheduler.
	 */
	@Bean
	@ConditionalOnMissingBean(IEventProcessorSubscriptionSchedulerProvider.class)
	IEventProcessorSubscriptionSchedulerProvider eventProcessorSubscriptionSchedulerProvider() {
		return Schedulers::single;
	}

	@Bean
	ChatMemory chatMemory() {
		// No-op memory: add discards messages and get always returns an empty list, so no
		// conversation history is kept.
		return new ChatMemory() {

			@Override
			public void add(String conversationId, List<Message> messages) {
			}

			@Override
			public List<Message> get(String conversationId) {
				return List.of();
			}

			@Override
			public void clear(String conversationId) {
			}
		};
	}
}
