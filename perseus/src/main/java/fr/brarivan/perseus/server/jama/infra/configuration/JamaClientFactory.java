/*
 * Creates a Jama client for a given OAuth friend, pairing it with the injected Jackson mapper and
 * an HTTP client taken from the builder that adds bearer-token headers.
 */
package fr.brarivan.perseus.server.jama.infra.configuration;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.jama.JamaClient;
import fr.brarivan.perseus.server.jama.domain.api.IJamaClient;
import fr.brarivan.perseus.server.jama.domain.api.IJamaClientFactory;
import fr.brarivan.perseus.server.oauth.entities.IOAuthFriend;

import java.util.Objects;

import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class JamaClientFactory implements IJamaClientFactory {
    private final HttpClientBuilder apiKeyHttpClientBuilder;
    private final ObjectMapper objectMapper;

    /**
     * The qualifier picks the builder carrying the bearer-token interceptor; a null argument fails
     * here at construction rather than on first use.
     */
    public JamaClientFactory(@Qualifier("apiKeyHttpClientBuilder") HttpClientBuilder apiKeyHttpClientBuilder, ObjectMapper objectMapper) {
        this.apiKeyHttpClientBuilder = Objects.requireNonNull(apiKeyHttpClientBuilder);
        this.objectMapper = Objects.requireNonNull(objectMapper);
    }

    @Override
    public IJamaClient createJamaClient(IOAuthFriend friend) {
        // Each call builds a separate HTTP client from the one shared builder.
        return new JamaClient(this.apiKeyHttpClientBuilder.build(), friend, objectMapper);
    }
}
