/*
 * Authentication token that holds a JWT. The two-argument constructor leaves it unauthenticated.
 * The constructor taking a PerseusJwtUser marks it authenticated.
 */
package fr.brarivan.perseus.server.app.auth;

import java.util.Collection;
import java.util.Map;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.AbstractOAuth2TokenAuthenticationToken;

public final class PerseusJwtAuthenticationToken extends AbstractOAuth2TokenAuthenticationToken<Jwt> {

	private static final long serialVersionUID = 7230089798749893243L;

	public PerseusJwtAuthenticationToken(Jwt jwt, Collection<? extends GrantedAuthority> authorities) {
		super(jwt, authorities);
	}

	public PerseusJwtAuthenticationToken(final Jwt jwt, final PerseusJwtUser principal, final Collection<? extends GrantedAuthority> authorities) {
		// The JWT is passed both as credentials and as the wrapped token.
		super(jwt, principal, jwt, authorities);
		setAuthenticated(true);
	}

	@Override
	public Map<String, Object> getTokenAttributes() {
		// Exposes every claim of the JWT, unlike the bearer token, which returns none.
		return getToken().getClaims();
	}
}
