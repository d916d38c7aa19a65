/*
 * Spring configuration that replaces several Sirius defaults and declares shared application
 * beans. A representation subscription asks the editing context registry for a context processor,
 * acquires the representation processor, takes its output flux, then passes that flux through
 * every injected customizer that accepts it. Other beans supply a UTC clock and a
 * microsecond-truncated variant, property mappings read from JSON, a cache manager, a composite
 * URI provider, an optional in-memory HTTP exchange store, an executor for OSLC work and an
 * ID-token decoder factory. Property placeholders and the Environment provide the pool size,
 * mappings location, tracing mode and per-registration signing algorithms.
 */
package fr.brarivan.perseus.server.app.config;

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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.sirius.components.collaborative.api.IEditingContextEventProcessorRegistry;
import org.eclipse.sirius.components.collaborative.api.IRepresentationEventProcessor;
import org.eclipse.sirius.components.collaborative.api.IRepresentationEventProcessorFluxCustomizer;
import org.eclipse.sirius.components.collaborative.api.ISubscriptionManagerFactory;
import org.eclipse.sirius.components.collaborative.representations.SubscriptionManager;
import org.eclipse.sirius.components.core.api.IInput;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IEditingContextDispatcher;
import org.eclipse.sirius.components.graphql.api.IEventProcessorSubscriptionProvider;
import org.eclipse.sirius.components.graphql.api.IExceptionWrapper;
import org.eclipse.sirius.web.domain.services.api.IMessageService;
import org.eclipse.sirius.web.starter.EditingContextDispatcher;
import org.eclipse.sirius.web.starter.ExceptionWrapper;
import org.ehcache.CacheManager;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.actuate.web.exchanges.HttpExchangeRepository;
import org.springframework.boot.actuate.web.exchanges.InMemoryHttpExchangeRepository;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.env.Environment;
import org.springframework.core.io.Resource;
import org.springframework.security.concurrent.DelegatingSecurityContextExecutorService;
import org.springframework.security.oauth2.client.oidc.authentication.OidcIdTokenDecoderFactory;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.jose.jws.MacAlgorithm;
import org.springframework.security.oauth2.jose.jws.SignatureAlgorithm;
import org.springframework.security.oauth2.jwt.JwtDecoderFactory;
import org.springframework.web.util.UriBuilderFactory;

import reactor.core.publisher.Flux;

/**
 * Classe de configuration Perseus Server.
 *
 */
@Configuration
public class PerseusServerConfig {

    private static final Logger LOG = LoggerFactory.getLogger(PerseusServerConfig.class);

    /**
     * Read at token-decoding time, so the algorithm property is looked up anew for each client
     * registration the resolver sees.
     */
    @Autowired
    private Environment env;

    @Value("${perseus.http.tracing:}")
    private String httpTracing;

    /**
     * Defaults to 4 threads; a value of zero or less makes Executors.newFixedThreadPool throw
     * IllegalArgumentException when the OSLC executor is created.
     */
    @Value("${perseus.oslc.thread.pool.size:4}")
    private int oslcThreadPoolSize;

    /**
     * Applied in list order by customizeFlux, each matching customizer wrapping the flux returned
     * by the previous one.
     */
    private final List<IRepresentationEventProcessorFluxCustomizer> representationEventProcessorFluxCustomizers;

    public PerseusServerConfig(List<IRepresentationEventProcessorFluxCustomizer> representationEventProcessorFluxCustomizers) {
        this.representationEventProcessorFluxCustomizers = Objects.requireNonNull(representationEventProcessorFluxCustomizers);
    }

    /**
     * Bean de surcharge des défauts de Sirius.
     */
    @Bean
    IEventProcessorSubscriptionProvider eventProcessorSubscriptionProvider(IEditingContextEventProcessorRegistry editingContextEventProcessorRegistry) {
        return new IEventProcessorSubscriptionProvider() {
            @Override
            public Flux<IPayload> getSubscription(String editingContextId, String representationId, IInput input) {

                // The level check skips building the formatted string when debug logging is off.
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Get subscription in editing Context %s for representation %s with input %s", editingContextId, representationId, input));
                }

                // If the context processor cannot be obtained or the representation processor
                // cannot be acquired, the subscriber gets an empty Flux that completes at once
                // instead of an error.
                return editingContextEventProcessorRegistry.getOrCreateEditingContextEventProcessor(editingContextId)
                    .flatMap(ecep -> ecep.acquireRepresentationEventProcessor(representationId, input))
                    .map(rep -> customizeFlux(editingContextId, representationId, input, rep))
                    .orElse(Flux.empty());
            }
        };
    }

    /**
     * Customizers nest: if A and then B both answer canHandle with true, the result is
     * B.customize(..., A.customize(..., base)), so B sees events after A has transformed them.
     */
    private Flux<IPayload> customizeFlux(String editingContextId, String representationId, IInput input, IRepresentationEventProcessor representationEventProcessor) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("Customize flux in editing context %s for representation %s", editingContextId, representationId));
        }
        Flux<IPayload> flux = representationEventProcessor.getOutputEvents(input);
        for (IRepresentationEventProcessorFluxCustomizer representationEventProcessorFluxCustomizer : this.representationEventProcessorFluxCustomizers) {
            if (representationEventProcessorFluxCustomizer.canHandle(editingContextId, representationId, input, representationEventProcessor)) {
                flux = representationEventProcessorFluxCustomizer.customize(editingContextId, representationId, input, representationEventProcessor, flux);
            }
        }
        return flux;
    }

    /**
     * Bean de surcharge des défauts de Sirius.
     */
    @Bean
    IEditingContextDispatcher editingContextDispatcher(IEditingContextEventProcessorRegistry editingContextEventProcessorRegistry, IMessageService messageService) {
        return new EditingContextDispatcher(editingContextEventProcessorRegistry, messageService);
    }

    /**
     * Bean de surcharge des défauts de Sirius.
     */
    @Bean
    ISubscriptionManagerFactory subscriptionManagerFactory() {
        // The method reference to the constructor makes each factory call yield a new
        // SubscriptionManager.
        return SubscriptionManager::new;
    }

    /**
     * Bean de surcharge des défauts de Sirius.
     */
    @Bean
    IExceptionWrapper exceptionWrapper() {
        return new ExceptionWrapper();
    }

    /**
     * Marked primary so that any unqualified Clock injection, including the parameter of
     * microSecondClock, receives this UTC system clock.
     */
    @Bean
    @Primary
    Clock clock() {
        return Clock.systemUTC();
    }

    /**
     * Horloge à la précision en micro-secondes.
     */
    @Bean
    Clock microSecondClock(Clock clock) {
        // Clock.tick truncates each instant to a multiple of 1000 ns; an instant ending in
        // 123456789 ns reads as 123456000 ns.
        return Clock.tick(clock, Duration.ofNanos(1000));
    }

    /**
     * The location defaults to prop-mappings.json on the classpath and can be overridden by the
     * perseus.properties.mappings property.
     */
    @Bean
    PropertyMappingsDefinition propertyMappingsDefinition(@Value("${perseus.properties.mappings:classpath:prop-mappings.json}") Resource propMappingsResource) {
        try {
            if (LOG.isInfoEnabled()) {
                LOG.info(String.format("Loading Property Mappings from '%s'", propMappingsResource));
            }
            var mapper = new ObjectMapper();
            PropertyMappingsDefinition result = mapper.readerFor(PropertyMappingsDefinition.class)
                .readValue(propMappingsResource.getInputStream());
            return result;
        } catch (IOException e) {
            LOG.error(String.format("Property Mappings could not be loaded from '%s': %s", propMappingsResource, e.getMessage()));
            return new PropertyMappingsDefinition();
        }
    }

    /**
     * Le bean pour créer un moteur de cache EHCache.
     */
    @Bean
    CacheManager cacheManager() {
        // build(true) initialises the manager at once; no caches are declared here.
        return CacheManagerBuilder.newCacheManagerBuilder()
            .build(true);
    }

    @Bean
    IUriProvider uriProvider(UriBuilderFactory uriBuilderFactory, IMetaclassRegistry mcRegistry) {
        // Registers eight providers sharing the same UriBuilderFactory, three of which also
        // consult the metaclass registry; they are added in the order written.
        ComposedUriProvider prov = new ComposedUriProvider();
        return prov.with(new SourceUriProvider(uriBuilderFactory))
            .with(new IconUriProvider(uriBuilderFactory, mcRegistry))
            .with(new MetaclassUriProvider(uriBuilderFactory, mcRegistry))
            .with(new ModelObjectMetaclassUriProvider(uriBuilderFactory, mcRegistry))
            .with(new OslcModelObjectUriProvider(uriBuilderFactory))
            .with(new DiagramUriProvider(uriBuilderFactory))
            .with(new OslcProjectUriProvider(uriBuilderFactory))
            .with(new OslcModelUriProvider(uriBuilderFactory));
    }

    /**
     * Created only when perseus.http.tracing is exactly in-memory; with the empty default no
     * exchange repository bean is declared here.
     */
    @Bean
    @ConditionalOnProperty(prefix = "perseus.http", name = "tracing", havingValue = "in-memory")
    HttpExchangeRepository httpTraceRepository() {
        return new InMemoryHttpExchangeRepository();
    }

    /**
     * The qualifier lets injection points pick this executor by name among other ExecutorService
     * beans.
     */
    @Bean
    @Qualifier("oslcExecutorService")
    ExecutorService oslcExecutorService() {
        // The delegating wrapper runs each submitted task with the security context of the
        // submitting thread, so OSLC work keeps the caller's authentication.
        return new DelegatingSecurityContextExecutorService(Executors.newFixedThreadPool(oslcThreadPoolSize));
    }

    /**
     * Décodeur d'ID Token dont l'algorithme de signature peut être configuré par enregistrement client
     * (RS256 par défaut).
     */
    @Bean
    JwtDecoderFactory<ClientRegistration> idTokenDecoderFactory() {
        OidcIdTokenDecoderFactory idTokenDecoderFactory = new OidcIdTokenDecoderFactory();
        // The resolver reads perseus.oauth2.signing.algorithm followed by the registration id; for
        // a registration whose value is HS256, SignatureAlgorithm.from returns null and
        // MacAlgorithm.HS256 is chosen.
        idTokenDecoderFactory.setJwsAlgorithmResolver(clientRegistration -> {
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
            // Reached when the property is absent or names neither a signature nor a MAC
            // algorithm, so unknown names silently fall back to RS256.
            return SignatureAlgorithm.RS256;
        });
        return idTokenDecoderFactory;
    }
}
