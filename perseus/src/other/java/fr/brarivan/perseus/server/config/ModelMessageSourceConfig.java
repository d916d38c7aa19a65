/*
 * Spring configuration exposing a qualified MessageSourceAccessor that resolves localized
 * model-domain messages from classpath resource bundles.
 */
package fr.brarivan.perseus.server.config;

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
        ResourceBundleMessageSource messageSource = new ResourceBundleMessageSource();
        // The basename is a classpath path, and ResourceBundleMessageSource looks up
        // messages.properties there, along with locale-suffixed variants such as
        // messages_fr.properties.
        messageSource.addBasenames("perseus-model-domain/i18n/messages");
        return new MessageSourceAccessor(messageSource);
    }

}
