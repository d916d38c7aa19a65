/*
 * Extends the net.oauth consumer with a name and provisional and trusted flags, which are set
 * through setters after construction. The OAuth credentials filter builds its OAuthAccessor from
 * the consumer its consumer service returns.
 */
package fr.brarivan.perseus.server.oauth.dto;

import net.oauth.OAuthConsumer;
import net.oauth.OAuthServiceProvider;

/**
 * An OAuth 1 consumer known to Perseus, with the name, provisional and trusted flags stored for it.
 */
public class PerseusOAuthConsumer extends OAuthConsumer {

	private static final long serialVersionUID = 1L;

	private String name;

	private boolean provisional;

	/**
	 * Both flags stay false until set, because neither constructor assigns them.
	 */
	private boolean trusted;

	public PerseusOAuthConsumer(String consumerKey, String consumerSecret) {
		// Delegates with no callback URL and no service provider.
		this(null, consumerKey, consumerSecret, null);
	}

	public PerseusOAuthConsumer(String callbackURL, String consumerKey, String consumerSecret,
			OAuthServiceProvider serviceProvider) {
		super(callbackURL, consumerKey, consumerSecret, serviceProvider);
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
