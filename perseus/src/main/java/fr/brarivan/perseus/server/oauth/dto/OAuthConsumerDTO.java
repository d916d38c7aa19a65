package fr.brarivan.perseus.server.oauth.dto;

/**
 * An OAuth 1 consumer as shown to GraphQL clients; the secret is never part of it.
 */
public class OAuthConsumerDTO {

	private String key;

	private String name;

	private boolean provisional;

	private boolean trusted;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isProvisional() {
		return provisional;
	}

	public void setProvisional(boolean provisional) {
		this.provisional = provisional;
	}

	public boolean isTrusted() {
		return trusted;
	}

	public void setTrusted(boolean trusted) {
		this.trusted = trusted;
	}
}
