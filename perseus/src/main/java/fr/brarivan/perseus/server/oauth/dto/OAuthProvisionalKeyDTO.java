package fr.brarivan.perseus.server.oauth.dto;

/**
 * JSON answer to a provisional consumer key request.
 */
public class OAuthProvisionalKeyDTO {

	private String key;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
