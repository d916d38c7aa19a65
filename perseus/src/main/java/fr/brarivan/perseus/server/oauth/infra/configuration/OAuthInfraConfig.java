/*
 * Exposes the Spring beans behind the OAuth HTTP layer: two size-capped synchronized maps for
 * consumer and friend tokens, the OAuth validator, a request config built from the timeout
 * properties, and two HTTP client builders. Both builders share the same request config and
 * default header list, so their clients differ only in the default credentials provider.
 */
package fr.brarivan.perseus.server.oauth.infra.configuration;

import fr.brarivan.perseus.server.oauth.configuration.OauthProperties;
import fr.brarivan.perseus.server.oauth.infra.PerseusOAuthValidator;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.oauth.OAuthValidator;

import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Defines the beans required to use the OAuth infrastructure.
 */
@Configuration
@ComponentScan("fr.brarivan.perseus.server.oauth")
public class OAuthInfraConfig implements WebMvcConfigurer {

	private final OauthProperties oauthProps;

	public OAuthInfraConfig(OauthProperties oauthProps) {
		this.oauthProps = Objects.requireNonNull(oauthProps);
	}

	/**
	 * Wraps a LinkedHashMap that drops its eldest entry whenever a put takes it past size. The
	 * default constructor keeps insertion order, so eldest means earliest inserted: with size 500,
	 * the 501st new key evicts the first one. Single calls are synchronized, but iterating still
	 * needs the caller to lock the map.
	 */
	private Map<?, ?> synchronizedLRUCache(int size) {
		return Collections.synchronizedMap(new LinkedHashMap<Object, Object>() {
			private static final long serialVersionUID = -6638417781984115792L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
				return this.size() > size;
			}
		});
	}

	@Bean
	protected Map<?, ?> consumerTokenCache() {
		return synchronizedLRUCache(500);
	}

	@Bean
	protected Map<?, ?> friendTokenCache() {
		return synchronizedLRUCache(1000);
	}

	@Bean
	protected OAuthValidator oauthValidator() {
		return new PerseusOAuthValidator();
	}

	@Bean
	protected RequestConfig oauthRequestConfig() {
		// All three values come from the properties in milliseconds: waiting for a pooled
		// connection, opening a connection, and waiting for data on the socket.
		return RequestConfig.custom().setConnectionRequestTimeout(oauthProps.getConnectionRequestTimeoutMs())
				.setConnectTimeout(oauthProps.getConnectTimeoutMs()).setSocketTimeout(oauthProps.getSocketTimeoutMs())
				.build();
	}

	@Bean
	List<BasicHeader> defaultHeaders(final HttpClientHeaders httpClientHeaders) {
		// Each entry of the configured header map becomes one header, in the map's iteration
		// order, and the list returned by toList cannot be modified.
		return httpClientHeaders.getClientHeaders().entrySet().stream()
				.map(e -> new BasicHeader(e.getKey(), e.getValue())).toList();
	}

	@Bean
	protected HttpClientBuilder oauthHttpClientBuilder(RequestConfig oauthRequestConfig,
			List<BasicHeader> defaultHeaders) {
		// No credentials provider is set here, unlike basicHttpClientBuilder, which attaches the
		// currentUserCredentialsProvider bean. useSystemProperties lets JVM settings such as
		// proxies apply to the built clients.
		return HttpClientBuilder.create().setDefaultRequestConfig(oauthRequestConfig)
				.setDefaultCredentialsProvider(null).setDefaultHeaders(defaultHeaders).useSystemProperties();
	}

	@Bean
	protected HttpClientBuilder basicHttpClientBuilder(RequestConfig oauthRequestConfig,
			CredentialsProvider currentUserCredentialsProvider, List<BasicHeader> defaultHeaders) {

		return HttpClientBuilder.create().setDefaultRequestConfig(oauthRequestConfig)
				.setDefaultCredentialsProvider(currentUserCredentialsProvider).setDefaultHeaders(defaultHeaders)
				.useSystemProperties();
	}
}
