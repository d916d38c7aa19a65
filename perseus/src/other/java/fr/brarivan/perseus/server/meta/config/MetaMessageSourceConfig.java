/*
 * Registers a MessageSourceAccessor bean qualified as metaMessageSourceAccessor. It is backed by a
 * ResourceBundleMessageSource that resolves keys from the perseus-meta-domain/i18n/messages
 * bundle.
 */
package fr.brarivan.perseus.server.meta.config;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.context.support.ResourceBundleMessageSource;

@Configuration
public class MetaMessageSourceConfig {

	@Bean
	@Qualifier("metaMessageSourceAccessor")
	MessageSourceAccessor metaMessageSourceAccessor() {
		ResourceBundleMessageSource messageSource = new ResourceBundleMessageSource();
		// The basename leaves out the locale suffix and file extension, which the resource bundle
		// lookup adds for each requested locale.
		messageSource.addBasenames("perseus-meta-domain/i18n/messages");
		return new MessageSourceAccessor(messageSource);
	}

}
