/*
 * Builds a MessageSourceAccessor over the ocp-domain/i18n/messages resource bundles, read as
 * UTF-8. It is published under the qualifier ocpMessageSourceAccessor so it can be injected apart
 * from other message sources.
 */
package fr.brarivan.ocp.infrastructure.i18n;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.context.support.ResourceBundleMessageSource;

/**
 * Provides the messages of the platform layer to {@link OCPMessageService}.
 */
@Configuration
public class OCPMessageSourceConfiguration {

    @Bean
    @Qualifier("ocpMessageSourceAccessor")
    public MessageSourceAccessor ocpMessageSourceAccessor() {
        var messageSource = new ResourceBundleMessageSource();
        // The base name is resolved on the classpath, with locale-specific variants found by
        // suffix, so this one call covers every language file.
        messageSource.addBasenames("ocp-domain/i18n/messages");
        messageSource.setDefaultEncoding("UTF-8");
        return new MessageSourceAccessor(messageSource);
    }
}
