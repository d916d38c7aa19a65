package fr.brarivan.perseus.server.oauth.infra.configuration;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Headers sent with every request of the HTTP clients that call friends (perseus.http.client-headers.NAME=VALUE).
 */
@ConfigurationProperties(prefix = "perseus.http")
public class HttpClientHeaders {

	private Map<String, String> clientHeaders = new LinkedHashMap<>();

	public Map<String, String> getClientHeaders() {
		return clientHeaders;
	}

	public void setClientHeaders(Map<String, String> clientHeaders) {
		this.clientHeaders = clientHeaders;
	}
}
