/*
 * Tests for the server-admin role by comparing each granted authority of an authentication with
 * the role name carrying Spring Security's "ROLE_" prefix. checkServerAdmin applies that test to
 * the authentication in the current thread's security context and throws AccessForbiddenException
 * when it fails.
 */
package fr.brarivan.perseus.server.common.services;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.Role;
import fr.brarivan.perseus.server.common.services.api.AccessForbiddenException;
import fr.brarivan.perseus.server.common.services.api.IAccountRoleService;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

/**
 * Tells whether a user holds the server administrator role, granted as the authority "ROLE_Server Admin".
 */
@Service
public class AccountRoleService implements IAccountRoleService {

	/**
	 * Built once by prefixing Role.SERVER_ADMIN, so only an exact, case-sensitive authority string
	 * matches.
	 */
	private static final String SERVER_ADMIN_AUTHORITY = "ROLE_" + Role.SERVER_ADMIN;

	@Override
	public void checkServerAdmin() throws AccessForbiddenException {
		if (!isServerAdmin(SecurityContextHolder.getContext().getAuthentication())) {
			throw new AccessForbiddenException(String.format("%s role required.", Role.SERVER_ADMIN));
		}
	}

	@Override
	public boolean isServerAdmin(Authentication authentication) {
		// Returns false for a null or unauthenticated authentication before any authority is read.
		return authentication != null && authentication.isAuthenticated() && authentication.getAuthorities().stream()
				.map(GrantedAuthority::getAuthority).anyMatch(SERVER_ADMIN_AUTHORITY::equals);
	}

}
