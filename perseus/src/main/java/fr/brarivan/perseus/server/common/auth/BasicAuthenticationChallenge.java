package fr.brarivan.perseus.server.common.auth;

import java.util.Objects;

/**
 * Basic Authentication challenge, /!\ does not indicate whether or not any credential passed was rejected.
 * 
 *
 */
public record BasicAuthenticationChallenge(String realm) implements IAuthenticationChallenge {

	/**
	 * Rejects a null realm so message() never reports "null".
	 */
	public BasicAuthenticationChallenge(String realm) {
		this.realm = Objects.requireNonNull(realm);
	}

	@Override
	public String message() {
		return String.format("Basic authentication required on realm '%s'", realm);
	}

}
