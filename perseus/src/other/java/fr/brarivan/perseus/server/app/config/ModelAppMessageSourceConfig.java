/*
 * Builds a Spring bean that resolves message keys from the classpath bundle
 * perseus-model-app/i18n/messages and exposes them through an accessor, so callers look up text by
 * key and locale.
 */
package fr.brarivan.perseus.server.app.config;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.context.support.ResourceBundleMessageSource;

/**
 * Externalize messages in perseus-model-app resources (using message "keys" instead of String literals)
 */
@Configuration
public class ModelAppMessageSourceConfig {

	@Bean
    @Qualifier("modelAppMessageSourceAccessor")
    MessageSourceAccessor modelAppMessageSourceAccessor() {
        // Locale variants follow the bundle naming rule, for example messages_fr.properties beside
        // the base messages.properties.
        ResourceBundleMessageSource messageSource = new ResourceBundleMessageSource();
        messageSource.addBasenames("perseus-model-app/i18n/messages");
        // The accessor's lookups without an explicit locale fall back to the current
        // LocaleContextHolder locale.
        return new MessageSourceAccessor(messageSource);
    }

}
