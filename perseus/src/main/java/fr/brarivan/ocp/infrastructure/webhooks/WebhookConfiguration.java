/*
 * Declares one java.net.http HttpClient bean for webhook delivery. A connection that cannot be
 * opened within 10 seconds fails, while request timeouts are left to each request.
 */
package fr.brarivan.ocp.infrastructure.webhooks;

import java.net.http.HttpClient;
import java.time.Duration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Provides the HTTP client used to deliver webhook messages.
 */
@Configuration
public class WebhookConfiguration {

    @Bean
    public HttpClient webhookHttpClient() {
        return HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .build();
    }
}
