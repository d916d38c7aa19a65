/*
 * Spring Boot entry point for the MatchStudio backend, with scheduling, async execution and
 * binding of EncryptionConfiguration switched on. main starts the context with a listener that
 * writes a PID file. The class also provides a CORS filter that admits the Swagger URL plus each
 * host bound under allowed-origins.
 */
package com.nordeno.identity.backend;

import com.nordeno.identity.common.model.configurations.EncryptionConfiguration;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.ApplicationPidFileWriter;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.stereotype.Component;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.UrlBasedCorsConfigurationSource;
import org.springframework.web.filter.CorsFilter;

/**
 * Main class for the MatchStudio module of the service.
 */
@SpringBootApplication
@EnableScheduling
@EnableAsync
@EnableConfigurationProperties(EncryptionConfiguration.class)
@Slf4j
public class MatchStudioBackendApplication {

    @Value("http://${swagger.host:localhost}:${swagger.port:8090}")
    private String swaggerUrl;

    @Lazy
    @Autowired
    private AllowedOrigins allowedOrigins;

    /**
     * Initialize allowed origins for CORS requests.
     * Requests from other hosts will be blocked.
     */
    @Component
    @ConfigurationProperties(prefix = "allowed-origins")
    public static class AllowedOrigins {
        /**
         * There is no setter, so the list is created here and stays empty when no hosts are
         * configured.
         */
        private final List<String> hosts = new ArrayList<>();

        public List<String> getHosts() {
            return hosts;
        }
    }

    /**
     * Runs once after this bean's fields are injected, so the message marks the point where this
     * bean is ready, not the end of the whole context.
     */
    @PostConstruct
    public void logStartup() {
        log.info("Match Studio Module startup finished");
    }

    /**
     * Returns configuration wrapper for CORS requests.
     *
     * @return configuration wrapper for CORS requests
     */
    @Bean
    public CorsFilter corsFilter() {
        UrlBasedCorsConfigurationSource source = new UrlBasedCorsConfigurationSource();
        CorsConfiguration config = new CorsConfiguration();
        // Origins are added one by one instead of as "*", since Spring rejects a wildcard origin
        // when credentials are allowed.
        config.setAllowCredentials(true);
        config.addAllowedOrigin(swaggerUrl);

        // With an empty host list, the Swagger URL is the only allowed origin.
        for (String origin : allowedOrigins.getHosts()) {
            config.addAllowedOrigin(origin);
            log.info("Added allowed origin " + origin);
        }

        config.addAllowedHeader("*");
        config.addAllowedMethod("*");
        source.registerCorsConfiguration("/**", config);
        return new CorsFilter(source);
    }

    /**
     * Main entry point of the MatchStudio Module.
     *
     * @param args args
     */
    public static void main(final String[] args) {
        SpringApplication application = new SpringApplication(MatchStudioBackendApplication.class);
        // ApplicationPidFileWriter writes the process id to a file when the application starts.
        application.addListeners(new ApplicationPidFileWriter());
        application.run(args);
    }
}
