/*
 * Holds OAuth 1 settings that Spring Boot binds from properties under the perseus.oauth prefix.
 * Each field keeps its initializer as the default when no property is set. The friend service
 * reads appName when it asks a friend server for a consumer key.
 */
package fr.brarivan.perseus.server.oauth.configuration;

import net.oauth.ParameterStyle;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * OAuth 1 settings: the name Perseus gives itself to friends, its realm, whether OAuth 1.0 (without
 * verifier) is accepted, how consumers pass their parameters and the HTTP timeouts of OAuth calls.
 */
@ConfigurationProperties(prefix = "perseus.oauth")
public class OauthProperties {

	/**
	 * Sent to a friend server as this application's consumer name in the consumer key request.
	 */
	private String appName = "Perseus";

	private String realm = "Perseus";

	/**
	 * A primitive field, so OAuth 1.0 without a verifier stays disallowed (false) unless the
	 * property enables it.
	 */
	private boolean v10Allowed;

	/**
	 * Defaults to sending consumer OAuth parameters in the Authorization header rather than in the
	 * query or form.
	 */
	private ParameterStyle consumerParameterStyle = ParameterStyle.AUTHORIZATION_HEADER;

	/**
	 * All three timeouts are in milliseconds: 10000 is ten seconds, and the socket timeout of
	 * 30000 allows thirty seconds.
	 */
	private int connectTimeoutMs = 10000;

	private int connectionRequestTimeoutMs = 10000;

	private int socketTimeoutMs = 30000;

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getRealm() {
		return realm;
	}

	public void setRealm(String realm) {
		this.realm = realm;
	}

	public boolean isV10Allowed() {
		return v10Allowed;
	}

	public void setV10Allowed(boolean v10Allowed) {
		this.v10Allowed = v10Allowed;
	}

	public ParameterStyle getConsumerParameterStyle() {
		return consumerParameterStyle;
	}

	public void setConsumerParameterStyle(ParameterStyle consumerParameterStyle) {
		this.consumerParameterStyle = consumerParameterStyle;
	}

	public int getConnectTimeoutMs() {
		return connectTimeoutMs;
	}

	public void setConnectTimeoutMs(int connectTimeoutMs) {
		this.connectTimeoutMs = connectTimeoutMs;
	}

	public int getConnectionRequestTimeoutMs() {
		return connectionRequestTimeoutMs;
	}

	public void setConnectionRequestTimeoutMs(int connectionRequestTimeoutMs) {
		this.connectionRequestTimeoutMs = connectionRequestTimeoutMs;
	}

	public int getSocketTimeoutMs() {
		return socketTimeoutMs;
	}

	public void setSocketTimeoutMs(int socketTimeoutMs) {
		this.socketTimeoutMs = socketTimeoutMs;
	}
}
