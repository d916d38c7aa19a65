/*
 * Exposes a qualified MessageSourceAccessor that resolves localized messages from the model
 * domain's resource bundles, for beans that inject modelMessageSourceAccessor.
 */
package fr.brarivan.perseus.server.configuration;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.context.support.ResourceBundleMessageSource;

@Configuration
public class ModelMessageSourceConfig {

	@Bean
	@Qualifier("modelMessageSourceAccessor")
	MessageSourceAccessor modelMessageSourceAccessor() {
		var messageSource = new ResourceBundleMessageSource();
		// Looked up on the classpath as messages.properties plus its locale-suffixed variants
		// under perseus-model-domain/i18n.
		messageSource.addBasenames("perseus-model-domain/i18n/messages");
		return new MessageSourceAccessor(messageSource);
	}
}
