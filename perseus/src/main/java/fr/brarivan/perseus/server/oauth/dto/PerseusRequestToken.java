/*
 * Request token whose verification code and account id are set later through setters, unlike the
 * fields fixed at construction.
 */
package fr.brarivan.perseus.server.oauth.dto;

import java.util.UUID;

public class PerseusRequestToken extends AbstractPerseusToken {

	private final String callbackURI;

	private String verificationCode;

	private UUID accountId;

	public PerseusRequestToken(UUID id, String token, String secret, String consumerKey, String callbackURI) {
		super(id, token, secret, consumerKey);
		// The callback URI is not null-checked and may be null.
		this.callbackURI = callbackURI;
	}

	@Override
	public boolean isAccessToken() {
		return false;
	}

	public String getCallbackURI() {
		return callbackURI;
	}

	public String getVerificationCode() {
		return verificationCode;
	}

	public void setVerificationCode(String verificationCode) {
		this.verificationCode = verificationCode;
	}

	/**
	 * A token counts as authorized once setAccountId has received a non-null id; passing null
	 * makes it unauthorized again.
	 */
	public boolean isAuthorized() {
		return accountId != null;
	}

	public UUID getAccountId() {
		return accountId;
	}

	public void setAccountId(UUID accountId) {
		this.accountId = accountId;
	}

}
