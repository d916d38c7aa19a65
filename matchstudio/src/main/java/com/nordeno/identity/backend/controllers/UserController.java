/*
 * Exposes REST endpoints under /rs/user to list, read, create, update and delete users and to
 * change passwords, with UserService doing the storage and the isAdmin and isCurrentUser checks
 * and converting entities through entityToPasswordlessResponse. The acting user is read from
 * Spring Security's SecurityContextHolder, and both the audit entries and getCurrentUser depend on
 * it. User creation and role changes are written to AuditLogger on success and on failure, and a
 * failure is then rethrown. updateUser and changePassword carry no PreAuthorize and enforce their
 * own rules instead.
 */
package com.nordeno.identity.backend.controllers;

import com.nordeno.identity.backend.components.MatchStudioUserDetails;
import com.nordeno.identity.backend.services.UserService;
import com.nordeno.identity.backend.utils.AuditLogger;
import com.nordeno.identity.common.beans.rest.AllUsersResponse;
import com.nordeno.identity.common.beans.rest.ChangePasswordRB;
import com.nordeno.identity.common.beans.rest.MatchStudioUserRB;
import com.nordeno.identity.common.beans.rest.NewUserRB;
import com.nordeno.identity.common.beans.rest.ShareableUserRB;
import com.nordeno.identity.common.beans.rest.UserUpdateRB;
import com.nordeno.identity.common.enums.MatchStudioRole;
import com.nordeno.identity.common.exceptions.IdentityException;
import com.nordeno.identity.common.exceptions.IdentityInvalidRequestException;
import com.nordeno.identity.data.entities.MatchStudioUserEntity;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/rs/user")
@Slf4j
public class UserController {

  private final UserService userService;

  @Autowired
  public UserController(
      UserService userService) {
    this.userService = userService;
  }

  @PreAuthorize("hasRole('ADMIN')")
  @GetMapping(produces = "application/json")
  public AllUsersResponse getAllUsers() {
    List<MatchStudioUserEntity> userEntities = userService.getAllUsers();
    List<MatchStudioUserRB> users =
        userEntities.stream().map(userService::entityToPasswordlessResponse).toList();
    return AllUsersResponse.builder().users(users).build();
  }

  /**
   * Access is decided by the configured permission evaluator for this project id, target type
   * 'project' and permission 'Manager', not by an ADMIN role check.
   */
  @PreAuthorize("hasPermission(#projectId, 'project', 'Manager')")
  @GetMapping(value = "share/{projectId}", produces = "application/json")
  public List<ShareableUserRB> getShareableUsers(@PathVariable long projectId) {
    List<MatchStudioUserEntity> userEntities = userService.getAllUsers();
    // Every user is returned, disabled ones included, whatever the projectId, which only gates
    // access; each is reduced to id, username, display name, role and disabled flag, so no other
    // entity fields leave here.
    return userEntities.stream()
        .map(
            entity ->
                ShareableUserRB.builder()
                    .id(entity.getId())
                    .username(entity.getUsername())
                    .displayName(entity.getDisplayName())
                    .role(entity.getRole())
                    .disabled(entity.isDisabled())
                    .build())
        .toList();
  }

  @PreAuthorize("hasRole('ADMIN')")
  @GetMapping(value = "{userName}", produces = "application/json")
  public MatchStudioUserRB getUser(@PathVariable String userName) {
    // Looks the user up by username and converts it with the same method as the list endpoint.
    return userService.entityToPasswordlessResponse(userService.getMatchStudioUser(userName));
  }

  @GetMapping(value = "/current", produces = "application/json")
  public MatchStudioUserRB getCurrentUser() {
    Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
    // Spring Security names the principal of an unauthenticated request "anonymousUser"; such
    // callers get a bean whose only set field is id -1 instead of an error.
    if ("anonymousUser".equals(authentication.getName())) {
      return MatchStudioUserRB.builder().id(-1L).build();
    }
    // For authenticated requests the principal is expected to be MatchStudioUserDetails; any other
    // principal type makes this cast throw ClassCastException.
    MatchStudioUserDetails userDetails = (MatchStudioUserDetails) authentication.getPrincipal();
    return userService.entityToPasswordlessResponse(userDetails.getMatchStudioUser());
  }

  @PreAuthorize("hasRole('ADMIN')")
  @PostMapping(consumes = "application/json", produces = "application/json")
  public MatchStudioUserRB createUser(@RequestBody NewUserRB newUserRB) throws IdentityException {
    Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
    // The acting admin is captured before the try so that both the success and the failure audit
    // entries can name who made the request.
    UserDetails user = (UserDetails) authentication.getPrincipal();
    try {
      MatchStudioUserRB response =
          userService.entityToPasswordlessResponse(userService.createMatchStudioUser(newUserRB));
      AuditLogger.log(
          "Create User",
          true,
          "User Created with username: " + newUserRB.getUsername(),
          user.getUsername());
      return response;
    } catch (Exception e) {
      // Any exception, runtime ones included, is audited as a failure and then rethrown unchanged,
      // so the client still sees the original error.
      AuditLogger.log(
          "Create User",
          false,
          "Failed to create user with username: " + newUserRB.getUsername(),
          user.getUsername());
      throw e;
    }
  }

  @PreAuthorize("hasRole('ADMIN')")
  @DeleteMapping(value = "{userName}", produces = "application/json")
  public void deleteUser(@PathVariable String userName) {
    // Deletion is keyed by username, not id, and returns an empty body.
    userService.deleteMatchStudioUser(userName);
  }

  @PutMapping(value = "{userName}", produces = "application/json")
  public MatchStudioUserRB updateUser(
      @PathVariable String userName, @RequestBody UserUpdateRB userUpdateRB) {
    String updateRoleStr = "Update User Permissions";
    Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
    UserDetails user = (UserDetails) authentication.getPrincipal();
    // The stored role is fetched so that a request which omits the role (null) or repeats the role
    // the user already has gives roleChange false and is not treated as a role change.
    MatchStudioRole currentRole = userService.getMatchStudioUser(userName).getRole();
    MatchStudioRole requestedRole = userUpdateRB.getRole();
    boolean roleChange = requestedRole != null && requestedRole != currentRole;

    // Non-admins may only edit their own account and never their role
    if (!userService.isAdmin() && (roleChange || !userService.isCurrentUser(userName))) {
      // Only an attempted role change is audited when refused; a non-admin editing another user
      // without a role change is refused with no audit entry. requestedRole is non-null here
      // because roleChange requires it.
      if (roleChange) {
        AuditLogger.log(
            updateRoleStr,
            false,
            String.format(
                "Failed to update role for user: %s to %s. Unauthorized",
                userName, requestedRole.getDisplayName()),
            user.getUsername());
      }
      throw new IdentityInvalidRequestException("Unauthorized to update this user");
    }

    // A non-admin who got past the check above is editing their own account but still may not set
    // a password here; a null or whitespace-only password passes, so the field can still be sent
    // empty.
    if (!userService.isAdmin()
        && userUpdateRB.getPassword() != null
        && !userUpdateRB.getPassword().isBlank()) {
      throw new IdentityInvalidRequestException("Unauthorized to change password for this user");
    }

    try {
      MatchStudioUserRB response =
          userService.entityToPasswordlessResponse(
              userService.updateMatchStudioUser(userName, userUpdateRB));
      // The success entry records the old and the new role; getRole() is non-null here since
      // roleChange was true.
      if (roleChange) {
        AuditLogger.log(
            updateRoleStr,
            true,
            String.format(
                "Successfully updated role for user: %s from %s to %s",
                userName, currentRole.getDisplayName(), userUpdateRB.getRole().getDisplayName()),
            user.getUsername());
      }
      return response;
    } catch (Exception e) {
      // Failures are audited only when a role change was requested, and the exception is then
      // rethrown unchanged.
      if (roleChange) {
        AuditLogger.log(
            updateRoleStr,
            false,
            String.format(
                "Failed to update role for user: %s to %s",
                userName, userUpdateRB.getRole().getDisplayName()),
            user.getUsername());
      }
      throw e;
    }
  }

  @PostMapping(value = "/changePassword/{userName}", produces = "application/json")
  public void changePassword(
      @PathVariable String userName, @RequestBody ChangePasswordRB changePasswordRB) {
    // Allowed for the account owner or any admin; the old password is passed along with the new
    // one, and what is done with it is left to the service.
    if (!userService.isCurrentUser(userName) && !userService.isAdmin()) {
      throw new IdentityInvalidRequestException("Unauthorized to change password for this user");
    }
    userService.changePassword(
        userName, changePasswordRB.getOldPassword(), changePasswordRB.getNewPassword());
  }
}
