/*
 * Spring configuration for the OSLC layer: it scans the OSLC package and declares the beans that
 * package needs. The configured host name from OslcProperties is the base of one
 * UriBuilderFactory, and every URI provider in the composed chain is built on that same factory.
 * It also supplies the query-side beans (a where factory plus value and predicate producers) and,
 * outside test profiles, a builder that turns a URL into a predicate over OAuth friends.
 */
package fr.brarivan.perseus.server.oslc.configuration;

import fr.brarivan.oslc.query.where.OQWhereFactory;
import fr.brarivan.perseus.server.common.ComposedUriProvider;
import fr.brarivan.perseus.server.common.services.api.IUriProvider;
import fr.brarivan.perseus.server.meta.services.api.IMetaclassRegistry;
import fr.brarivan.perseus.server.meta.util.MetaclassUriProvider;
import fr.brarivan.perseus.server.oauth.boundedcontexts.OAuthFriend;
import fr.brarivan.perseus.server.oslc.query.OQPredicateProducer;
import fr.brarivan.perseus.server.oslc.query.impl.OQValueProducer;
import fr.brarivan.perseus.server.oslc.query.impl.OQWherefactoryImpl;
import fr.brarivan.perseus.server.oslc.util.FriendSupportURL;
import fr.brarivan.perseus.server.oslc.util.OslcModelObjectUriProvider;
import fr.brarivan.perseus.server.oslc.util.OslcModelUriProvider;
import fr.brarivan.perseus.server.oslc.util.OslcProjectUriProvider;
import fr.brarivan.perseus.server.util.DiagramUriProvider;
import fr.brarivan.perseus.server.util.IconUriProvider;
import fr.brarivan.perseus.server.util.ModelObjectMetaclassUriProvider;
import fr.brarivan.perseus.server.util.SourceUriProvider;

import java.net.URL;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.Scope;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.util.DefaultUriBuilderFactory;
import org.springframework.web.util.UriBuilderFactory;

@Configuration
@ComponentScan("fr.brarivan.perseus.server.oslc")
public class OslcConfiguration implements WebMvcConfigurer {
	
	private final OslcProperties oslcProps;
	
	public OslcConfiguration(OslcProperties oslcProps) {
		super();
		// The host name is read later from this instance, so a null properties object fails here
		// rather than when the URI builder factory is first created.
		this.oslcProps = Objects.requireNonNull(oslcProps);
	}
	
	/**
	 * Prototype scope: each injection point or lookup gets its own new producer rather than a
	 * shared singleton.
	 */
	@Bean
	@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
	protected OQPredicateProducer predicateProducer(OQValueProducer valueProducer, OQWhereFactory factory) {
		return new OQPredicateProducer();
	}

	@Bean
	IUriProvider oslcUriProvider(@Qualifier("oslcUriBuilderFactory") UriBuilderFactory uriBuilderFactory, IMetaclassRegistry mcRegistry) {
		// Each with call adds a provider to the composition and returns it, which lets the whole
		// chain be built in one expression.
		final ComposedUriProvider prov = new ComposedUriProvider();

		return prov
				.with(new SourceUriProvider(uriBuilderFactory))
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
		return new OQWherefactoryImpl();
	}
	
	/**
	 * Prototype scope, so each consumer receives a fresh value producer.
	 */
	@Bean
	@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
	protected OQValueProducer oqValueProducer(OQWhereFactory factory) {
		return new OQValueProducer();
	}
	
	@Bean
	protected UriBuilderFactory oslcUriBuilderFactory() {
		// The host name is used as the base URI template, so relative paths expanded through this
		// factory get the configured host as prefix.
		return new DefaultUriBuilderFactory(oslcProps.getHostName());
	}
	
	/**
	 * Only registered when neither the test nor the mockhttptest profile is active; test setups
	 * must supply their own bean of this type if something needs it.
	 */
	@Bean
	@Profile("!test && !mockhttptest")
	protected Function<URL, Predicate<OAuthFriend>> oauthFriendSupportsURLPredicateBuilder() {
		// Each call wraps the given URL in a new FriendSupportURL, which serves as the predicate
		// tested against an OAuthFriend.
		return url -> new FriendSupportURL(url);
	}
}
