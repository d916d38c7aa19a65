/*
 * Declares server-admin checks: one throws AccessForbiddenException, the other tests a given
 * Authentication.
 */
package fr.brarivan.perseus.server.common.services.api;

import org.springframework.security.core.Authentication;

public interface IAccountRoleService {

	void checkServerAdmin() throws AccessForbiddenException;

    boolean isServerAdmin(Authentication authentication);
}
