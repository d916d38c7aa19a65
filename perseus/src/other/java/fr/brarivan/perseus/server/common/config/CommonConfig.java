/*
 * Spring configuration that exposes one shared UriBuilderFactory bean for injection.
 */
package fr.brarivan.perseus.server.common.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.util.DefaultUriBuilderFactory;
import org.springframework.web.util.UriBuilderFactory;

/**
 * Handles configuration of common base building blocks.
 * 
 *
 */
@Configuration
public class CommonConfig {

    /**
     * No base URI is set on this factory, so each template is expanded as it is passed in.
     */
    @Bean
    UriBuilderFactory uriBuilderFactory() {
        return new DefaultUriBuilderFactory();
    }

}
