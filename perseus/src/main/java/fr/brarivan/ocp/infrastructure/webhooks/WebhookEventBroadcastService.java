/*
 * Serializes one message to JSON once and POSTs that same body asynchronously to every listed URL
 * through the injected HTTP client. getBody turns a serialization failure into an empty Optional,
 * so nothing is sent at all. getURI turns each URL string into zero or one URI, so a malformed
 * entry is logged and skipped without stopping the others. Responses and failures are only logged,
 * and broadcastEvent returns before any request completes.
 */
package fr.brarivan.ocp.infrastructure.webhooks;

import fr.brarivan.ocp.webhooks.Message;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

@Service
public class WebhookEventBroadcastService implements IWebhookEventBroadcastService {
    private final Logger logger = LoggerFactory.getLogger(WebhookEventBroadcastService.class);

    private final HttpClient httpClient;

    private final ObjectMapper objectMapper;

    /**
     * Both dependencies are checked here so a missing bean fails at construction rather than on
     * the first broadcast.
     */
    public WebhookEventBroadcastService(@Qualifier("webhookHttpClient") HttpClient httpClient, ObjectMapper objectMapper) {
        this.httpClient = Objects.requireNonNull(httpClient);
        this.objectMapper = Objects.requireNonNull(objectMapper);
    }

    @Override
    public void broadcastEvent(List<String> urls, Message message) {
        // With no URLs, the message is never serialized.
        if (!urls.isEmpty()) {
            var optionalBody = this.getBody(message);
            if (optionalBody.isPresent()) {
                var body = optionalBody.get();

                // flatMap with getURI keeps the valid URIs in list order and silently drops the
                // rejected ones, so one bad URL never blocks delivery to the rest.
                urls.stream()
                        .flatMap(this::getURI)
                        .forEach(uri -> {
                            HttpRequest httpRequest = HttpRequest.newBuilder()
                                    .uri(uri)
                                    .POST(HttpRequest.BodyPublishers.ofString(body))
                                    .header("content-type", "application/json")
                                    .build();

                            // Each send is fire-and-forget: nothing waits on the future. orTimeout
                            // makes it fail with a TimeoutException after 10 seconds without a
                            // response, and that failure reaches the exceptionally handler. Only
                            // the status code is logged, never the response body.
                            this.httpClient.sendAsync(httpRequest, HttpResponse.BodyHandlers.ofString())
                                    .orTimeout(10, TimeUnit.SECONDS)
                                    .thenAccept(response -> this.logger.info(String.valueOf(response.statusCode())))
                                    .exceptionally(exception -> {
                                        this.logger.warn(exception.getMessage(), exception);
                                        // Returning null completes the chain normally, so the
                                        // logged error goes no further.
                                        return null;
                                    });
                        });
            }
        }
    }

    /**
     * An empty result tells broadcastEvent to skip every send for this message.
     */
    private Optional<String> getBody(Message message) {
        try {
            String body = this.objectMapper.writeValueAsString(message);
            return Optional.of(body);
        } catch (JacksonException exception) {
            this.logger.warn(exception.getMessage(), exception);
        }
        return Optional.empty();
    }

    /**
     * Returns a Stream rather than an Optional so it can feed flatMap directly. URI.create throws
     * IllegalArgumentException on syntax errors such as an unescaped space.
     */
    private Stream<URI> getURI(String url) {
        try {
            URI uri = URI.create(url);
            // The request builder rejects URIs the HTTP client cannot send, such as a missing
            // http or https scheme.
            HttpRequest.newBuilder(uri);
            return Stream.of(uri);
        } catch (IllegalArgumentException exception) {
            this.logger.warn(exception.getMessage(), exception);
            return Stream.empty();
        }
    }
}
