/*
 * Wraps an OAuth 1.0 access token and the user it belongs to as a Spring Security authentication,
 * with the token as credentials and the user as principal. Both are required non-null, and the
 * authority list defaults to empty.
 */
package fr.brarivan.perseus.server.oauth.infra;

import fr.brarivan.perseus.server.oauth.api.IOAuth1AccessToken;
import fr.brarivan.perseus.server.oauth.api.IOAuth1User;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

public class OAuth1AuthenticationToken extends AbstractAuthenticationToken {

	private static final long serialVersionUID = 1L;

	private final IOAuth1AccessToken credentials;

	private final IOAuth1User principal;

	public OAuth1AuthenticationToken(IOAuth1AccessToken credentials, IOAuth1User principal) {
		this(credentials, principal, List.of());
	}

	public OAuth1AuthenticationToken(IOAuth1AccessToken credentials, IOAuth1User principal,
			Collection<? extends GrantedAuthority> authorities) {
		// The superclass constructor leaves the token unauthenticated, so a caller must call
		// setAuthenticated(true) itself, as the token strategy does after checking the account.
		super(authorities);
		this.credentials = Objects.requireNonNull(credentials);
		this.principal = Objects.requireNonNull(principal);
	}

	@Override
	public IOAuth1AccessToken getCredentials() {
		return credentials;
	}

	@Override
	public IOAuth1User getPrincipal() {
		return principal;
	}

}
