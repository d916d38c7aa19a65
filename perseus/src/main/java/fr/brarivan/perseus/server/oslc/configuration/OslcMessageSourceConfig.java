/*
 * Exposes a MessageSourceAccessor over resource bundles with base name
 * perseus-oslc-domain/i18n/messages, so OSLC code can resolve localized messages by key without
 * holding a MessageSource or passing a Locale itself.
 */
package fr.brarivan.perseus.server.oslc.configuration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.context.support.ResourceBundleMessageSource;

@Configuration
public class OslcMessageSourceConfig {

	@Bean
	protected MessageSourceAccessor oslcMessageSourceAccessor() {
		final ResourceBundleMessageSource messageSource = new ResourceBundleMessageSource();
		messageSource.addBasenames("perseus-oslc-domain/i18n/messages");
		return new MessageSourceAccessor(messageSource);
	}
}
