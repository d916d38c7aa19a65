/*
 * Reports how the current viewer signed in. It matches the type of the Authentication held in the
 * Spring Security context and returns the corresponding AuthenticationMethod value.
 */
package fr.brarivan.ocp.infrastructure.security.services;

import fr.brarivan.ocp.application.authentication.dto.AuthenticationMethod;
import fr.brarivan.ocp.application.authentication.services.api.IViewerAuthenticationMethodProvider;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.stereotype.Service;

@Service
public class ViewerAuthenticationMethodProvider implements IViewerAuthenticationMethodProvider {

	@Override
	public AuthenticationMethod getAuthenticationMethod() {
		// The switch below has no null case, so a context without an authentication makes it throw
		// NullPointerException.
		final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		//@formatter:off
		return switch (authentication) {
		case AnonymousAuthenticationToken aat -> AuthenticationMethod.ANONYMOUS;
		case UsernamePasswordAuthenticationToken upat -> AuthenticationMethod.CREDENTIALS;
		case OAuth2AuthenticationToken oat -> AuthenticationMethod.OAUTH2;
		case JwtAuthenticationToken jat -> AuthenticationMethod.JWT;
		// Any Authentication type not listed above is reported as credentials.
		default -> AuthenticationMethod.CREDENTIALS;
		};
		//@formatter:on
	}

}
