package fr.brarivan.perseus.server.common.services.api;

import org.springframework.security.access.AccessDeniedException;

/**
 * Thrown when the current user lacks the access level or role an operation requires; Spring Security answers it
 * as a denied access (HTTP 403).
 */
public class AccessForbiddenException extends AccessDeniedException {

	private static final long serialVersionUID = 1L;

	public AccessForbiddenException(String message) {
		super(message);
	}

}
