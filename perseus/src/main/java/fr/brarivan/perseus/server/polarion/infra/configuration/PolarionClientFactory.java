/*
 * Creates Polarion clients, one per call, for a given OAuth friend and attachment configuration.
 * Each client gets a newly built HTTP client from the injected builder and the shared JSON mapper.
 */
package fr.brarivan.perseus.server.polarion.infra.configuration;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.oauth.boundedcontexts.OAuthFriend;
import fr.brarivan.perseus.server.polarion.PolarionClient;
import fr.brarivan.perseus.server.polarion.domain.api.IPolarionClient;
import fr.brarivan.perseus.server.polarion.domain.api.IPolarionClientFactory;
import fr.brarivan.perseus.server.polarion.domain.api.PolarionAttachmentConfiguration;

import java.util.Objects;

import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Concrete implementation of the {@link IPolarionClientFactory} API.
 */
@Component
public class PolarionClientFactory implements IPolarionClientFactory
{
    private final HttpClientBuilder polarionHttpClientBuilder;

    private final ObjectMapper objectMapper;

    /**
     * The qualifier selects the builder bean made by the polarionHttpClientBuilder method in
     * PolarionAuthConfig, so clients carry its bearer-token interceptor and default headers.
     */
    public PolarionClientFactory(@Qualifier("polarionHttpClientBuilder") HttpClientBuilder patHttpClientBuilder,
            ObjectMapper objectMapper)
    {
        // A null argument fails here, at construction, with a NullPointerException rather than at
        // first client creation.
        this.polarionHttpClientBuilder = Objects.requireNonNull(patHttpClientBuilder);
        this.objectMapper = Objects.requireNonNull(objectMapper);
    }

    @Override
    public IPolarionClient createPolarionClient(OAuthFriend friend,
            PolarionAttachmentConfiguration polarionAttachmentConfiguration)
    {
        // build() runs on every call, so no two PolarionClient instances share an HTTP client.
        return new PolarionClient(this.polarionHttpClientBuilder.build(), friend, this.objectMapper,
                polarionAttachmentConfiguration);
    }
}
