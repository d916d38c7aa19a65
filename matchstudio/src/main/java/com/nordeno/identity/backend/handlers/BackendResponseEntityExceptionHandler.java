/*
 * Adds audit entries for access-denied failures on two operations, creating a user with POST
 * /rs/user and editing a project with PUT /rs/project. It then rethrows the exception, so this
 * advice never builds the response itself.
 */
package com.nordeno.identity.backend.handlers;

import com.nordeno.identity.backend.utils.AuditLogger;
import com.nordeno.identity.common.handlers.BaseResponseEntityExceptionHandler;

import jakarta.servlet.http.HttpServletRequest;

import java.security.Principal;

import org.springframework.http.ResponseEntity;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

@ControllerAdvice
public class BackendResponseEntityExceptionHandler extends BaseResponseEntityExceptionHandler {

  /**
   * Handles {@link AccessDeniedException} and logs an entry to make unauthorized attempts more
   * traceable.
   *
   * @param ex {@link AccessDeniedException}
   * @param request {@link HttpServletRequest}
   * @param principal {@link Principal}
   * @return {@link ResponseEntity}
   */
  @ExceptionHandler(value = {AccessDeniedException.class})
  public ResponseEntity<?> handleAuthorizationDeniedException(
      AccessDeniedException ex, HttpServletRequest request, Principal principal) {
    final String path = request.getRequestURI();
    final String method = request.getMethod();
    // A missing principal, as for an unauthenticated caller, is logged as 'unknown'.
    final String username = (principal != null) ? principal.getName() : "unknown";

    // Paths are compared exactly, so /rs/user/5 or a trailing slash is not audited here.
    if ("POST".equals(method) && "/rs/user".equals(path)) {
      AuditLogger.log("Create User", false, "Failed to create user. Unauthorized.", username);
    }

    if ("PUT".equals(method) && "/rs/project".equals(path)) {
      AuditLogger.log("Update Project", false, "Failed to edit project. Unauthorized.", username);
    }

    // Rethrowing the same exception leaves its further handling unchanged; this method never
    // returns normally.
    throw ex;
  }
}
