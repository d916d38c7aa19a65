/*
 * Registers a Spring bean that supplies a DefaultUriBuilderFactory as the application's
 * UriBuilderFactory.
 */
package fr.brarivan.perseus.server.common.configuration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.util.DefaultUriBuilderFactory;
import org.springframework.web.util.UriBuilderFactory;

@Configuration
public class CommonConfig {

	@Bean
	UriBuilderFactory uriBuilderFactory() {
		// It is built with no base URI, so URI templates expand exactly as given.
		return new DefaultUriBuilderFactory();
	}
}
