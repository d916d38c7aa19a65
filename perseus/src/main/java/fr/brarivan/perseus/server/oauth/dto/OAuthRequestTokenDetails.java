package fr.brarivan.perseus.server.oauth.dto;

/**
 * An access token requested by an application on behalf of a logged in user. This token is
 * reviewed by the user before it is passed on to the application.
 */
public class OAuthRequestTokenDetails {

	/**
	 * All fields are mutable and may stay null, as the no-argument constructor leaves them unset.
	 */
	private String requestToken;

	private String applicationName;

	/**
	 * False by default; only set through setCallbackConfirmed.
	 */
	private boolean callbackConfirmed;

	private OAuthConsumerDTO consumer;

	/**
	 * Simple bean constructor
	 */
	public OAuthRequestTokenDetails() { }

	/**
	 * Leaves callbackConfirmed false and consumer null.
	 */
	public OAuthRequestTokenDetails(String requestToken, String applicationName) {
		this.requestToken = requestToken;
		this.applicationName = applicationName;
	}

	public String getRequestToken() {
		return requestToken;
	}

	public void setRequestToken(String requestToken) { this.requestToken = requestToken; }

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) { this.applicationName = applicationName; }

	public boolean isCallbackConfirmed() {
		return callbackConfirmed;
	}

	public void setCallbackConfirmed(boolean callbackConfirmed) { this.callbackConfirmed = callbackConfirmed; }

	public OAuthConsumerDTO getConsumer() { return consumer; }

	public void setConsumer(OAuthConsumerDTO consumer) { this.consumer = consumer; }
}
