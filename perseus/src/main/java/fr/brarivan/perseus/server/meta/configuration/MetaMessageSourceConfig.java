/*
 * Exposes a qualified MessageSourceAccessor bean whose messages come from the
 * perseus-meta-domain/i18n/messages resource bundles on the classpath.
 */
package fr.brarivan.perseus.server.meta.configuration;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.context.support.ResourceBundleMessageSource;

/**
 * Perseus-meta's message source configuration.
 */
@Configuration
public class MetaMessageSourceConfig {
	@Bean
	@Qualifier("metaMessageSourceAccessor")
	MessageSourceAccessor metaMessageSourceAccessor() {
		ResourceBundleMessageSource messageSource = new ResourceBundleMessageSource();
		// The basename names a bundle rather than a file: lookups try locale-specific
		// messages_xx.properties before the base messages.properties.
		messageSource.addBasenames("perseus-meta-domain/i18n/messages");
		return new MessageSourceAccessor(messageSource);
	}
}
