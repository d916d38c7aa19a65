/*
 * Authentication token that holds an opaque OAuth2 access token, with a PerseusBearerUser as
 * principal when a local account was matched.
 */
package fr.brarivan.perseus.server.app.auth;

import java.util.Collection;
import java.util.Map;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.server.resource.authentication.AbstractOAuth2TokenAuthenticationToken;

public final class PerseusBearerAuthenticationToken extends AbstractOAuth2TokenAuthenticationToken<OAuth2AccessToken> {

	private static final long serialVersionUID = -1191515568301738386L;

	/**
	 * setAuthenticated is never called here, so the token stays unauthenticated.
	 */
	public PerseusBearerAuthenticationToken(OAuth2AccessToken accessToken, Collection<? extends GrantedAuthority> authorities) {
		super(accessToken, authorities);
	}

	public PerseusBearerAuthenticationToken(OAuth2AccessToken accessToken, final PerseusBearerUser principal, final Collection<? extends GrantedAuthority> authorities) {
		// The access token is passed both as credentials and as the wrapped token.
		super(accessToken, principal, accessToken, authorities);
		setAuthenticated(true);
	}

	@Override
	public Map<String, Object> getTokenAttributes() {
		// Returns an empty map, so none of the token's attributes are exposed through this method.
		return Map.of();
	}
}
