/*
 * Exposes a MessageSourceAccessor over a ResourceBundleMessageSource that reads the
 * perseus-oslc-domain/i18n/messages bundles, so OSLC code can resolve localized messages by key
 * through one shared bean.
 */
package fr.brarivan.perseus.server.oslc.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.context.support.ResourceBundleMessageSource;

@Configuration
public class OslcMessageSourceConfig {

	@Bean
	protected MessageSourceAccessor oslcMessageSourceAccessor() {
		final ResourceBundleMessageSource messageSource = new ResourceBundleMessageSource();
		messageSource.addBasenames(
				"perseus-oslc-domain/i18n/messages"
		);
		return new MessageSourceAccessor(messageSource);
	}
}
