/*
 * Request token kept during the OAuth 1 handshake. Its callback URI is fixed at construction,
 * while the verification code and the account id are set later and can change.
 */
package fr.brarivan.perseus.server.oauth.dto;

import java.util.UUID;

public class PerseusRequestToken extends AbstractPerseusToken {

	/** The callback URL of the consumer */
	private final String callbackURI;

	private String verificationCode;

	private UUID accountId;

	/**
	 * Unlike the base values, callbackURI is stored without a null check.
	 */
	public PerseusRequestToken(String token, String secret, String consumerKey, String callbackURI) {
		super(token, secret, consumerKey);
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
	 * Authorization is derived from the account id, so setAccountId(null) returns the token to the
	 * unauthorized state.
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
