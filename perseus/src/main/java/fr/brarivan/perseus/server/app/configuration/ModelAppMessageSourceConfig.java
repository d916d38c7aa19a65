/*
 * Exposes a MessageSourceAccessor bean that reads localized messages from its own resource bundle,
 * separate from the application's main message source.
 */
package fr.brarivan.perseus.server.app.configuration;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.context.support.ResourceBundleMessageSource;

@Configuration
public class ModelAppMessageSourceConfig {
	@Bean
	@Qualifier("modelAppMessageSourceAccessor")
	MessageSourceAccessor modelAppMessageSourceAccessor() {
		ResourceBundleMessageSource messageSource = new ResourceBundleMessageSource();
		// Resolved on the classpath, e.g. perseus-model-app/i18n/messages_fr.properties for a
		// French locale, falling back to messages.properties.
		messageSource.addBasenames("perseus-model-app/i18n/messages");
		return new MessageSourceAccessor(messageSource);
	}
}
