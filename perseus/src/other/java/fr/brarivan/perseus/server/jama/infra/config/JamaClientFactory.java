/*
 * Creates a JamaClient for a given OAuth friend, giving each one a new HTTP client built from the
 * shared bearer-token builder and the shared ObjectMapper.
 */
package fr.brarivan.perseus.server.jama.infra.config;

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
	 * The qualifier picks the builder bean from JamaAuthConfig by name, and a null dependency
	 * fails at construction.
	 */
	public JamaClientFactory(@Qualifier("apiKeyHttpClientBuilder") HttpClientBuilder apiKeyHttpClientBuilder, ObjectMapper objectMapper) {
		this.apiKeyHttpClientBuilder = Objects.requireNonNull(apiKeyHttpClientBuilder);
		this.objectMapper = Objects.requireNonNull(objectMapper);
	}

	@Override
	public IJamaClient createJamaClient(IOAuthFriend friend) {
		// build() runs on every call, so each client gets its own HTTP client with the builder's
		// settings.
		return new JamaClient(this.apiKeyHttpClientBuilder.build(), friend, this.objectMapper);
	}

}
