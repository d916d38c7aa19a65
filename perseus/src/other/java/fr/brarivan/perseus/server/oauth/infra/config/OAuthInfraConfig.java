/*
 * Spring configuration that wires the OAuth infrastructure and scans the oauth package for further
 * components. It defines two size-capped, synchronized maps, the request validator, a
 * RequestConfig whose timeouts come from the injected OauthProperties, and a header list built
 * from the HttpClientHeaders bean. Both HttpClientBuilder beans share that RequestConfig and
 * header list. They differ only in the credentials provider they are given.
 */
package fr.brarivan.perseus.server.oauth.infra.config;

import fr.brarivan.perseus.server.oauth.config.OauthProperties;
import fr.brarivan.perseus.server.oauth.infra.PerseusOAuthValidator;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.oauth.OAuthValidator;

import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
@ComponentScan("fr.brarivan.perseus.server.oauth")
public class OAuthInfraConfig implements WebMvcConfigurer {
	@Autowired
	private OauthProperties oauthProps;

	/**
	 * Builds a map that evicts its eldest entry in iteration order once it grows past size. The
	 * default LinkedHashMap constructor makes that order the insertion order.
	 * Collections.synchronizedMap guards single calls, but callers iterating the map must still
	 * synchronize on it.
	 */
	private Map<?, ?> synchronizedLRUCache(int size) {
		return Collections.synchronizedMap(new LinkedHashMap<Object, Object>() {
			private static final long serialVersionUID = -6638417781984115792L;

			protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
				// size() is the map's own entry count and size is the captured parameter. With
				// size 500, the put that adds the 501st entry removes the eldest, so the map stays
				// at 500.
				return size() > size;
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
		// All three timeouts come straight from the properties and are read as milliseconds by
		// RequestConfig.
		return RequestConfig.custom().setConnectionRequestTimeout(oauthProps.getConnectionRequestTimeoutMs())
				.setConnectTimeout(oauthProps.getConnectTimeoutMs()).setSocketTimeout(oauthProps.getSocketTimeoutMs())
				.build();
	}

	@Bean
	List<BasicHeader> defaultHeaders(HttpClientHeaders httpClientHeaders) {
		// Each map entry becomes one header, in the map's iteration order. Stream.toList returns
		// an unmodifiable list.
		return httpClientHeaders.getClientHeaders().entrySet().stream()
				.map(e -> new BasicHeader(e.getKey(), e.getValue()))
				.toList();
	}

	@Bean
	protected HttpClientBuilder oauthHttpClientBuilder(RequestConfig oauthRequestConfig,
			List<BasicHeader> defaultHeaders) {
		// The credentials provider is set to null here, so clients from this builder do not get
		// currentUserCredentialsProvider. useSystemProperties lets JVM system properties, such as
		// proxy settings, apply.
		return HttpClientBuilder.create().setDefaultRequestConfig(oauthRequestConfig).setDefaultCredentialsProvider(null)
				.setDefaultHeaders(defaultHeaders).useSystemProperties();
	}

	@Bean
	protected HttpClientBuilder basicHttpClientBuilder(RequestConfig oauthRequestConfig,
			CredentialsProvider currentUserCredentialsProvider, List<BasicHeader> defaultHeaders) {
		// This builder uses the same timeouts and headers as oauthHttpClientBuilder, plus the
		// injected currentUserCredentialsProvider.
		return HttpClientBuilder.create().setDefaultRequestConfig(oauthRequestConfig)
				.setDefaultCredentialsProvider(currentUserCredentialsProvider).setDefaultHeaders(defaultHeaders)
				.useSystemProperties();
	}
}
