package fr.brarivan.perseus.server.oauth.dto;

/**
 * JSON body of a provisional consumer key request; trusted travels as the string "true" or "false".
 */
public class OAuthConsumerReqDTO {

	private String name;

	private String secret;

	private String secretType;

	private String trusted;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public String getSecretType() {
		return secretType;
	}

	public void setSecretType(String secretType) {
		this.secretType = secretType;
	}

	public String getTrusted() {
		return trusted;
	}

	public void setTrusted(String trusted) {
		this.trusted = trusted;
	}
}
