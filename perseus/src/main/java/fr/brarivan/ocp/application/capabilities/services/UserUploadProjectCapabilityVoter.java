/*
 * Grants upload_project on a user only when the identifier is non-null, the current authentication
 * reports isAuthenticated, its name equals the identifier, and the caller's role ids carry the
 * permission for this type, capability and identifier. It queries the role provider and role
 * search service directly rather than through a strategy. It checks isAuthenticated instead of the
 * anonymous token type, and it runs the permission query even when the caller has no roles.
 */
package fr.brarivan.ocp.application.capabilities.services;

import fr.brarivan.ocp.application.capabilities.CapabilityVoter;
import fr.brarivan.ocp.application.role.services.api.IRoleProvider;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Role;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IRoleSearchService;

import java.util.Objects;

import org.eclipse.sirius.web.application.capability.services.CapabilityVote;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityVoter;
import org.springframework.security.core.context.SecurityContextHolder;

@CapabilityVoter(type = "User", capability = "upload_project", description = """
		Someone can upload a project for a user if the following criteria are satisfied:

		- They have the role with the User:upload_project permission
		- They upload a project for themselves
		""")
public class UserUploadProjectCapabilityVoter implements ICapabilityVoter {

	private final IRoleProvider roleProvider;

	private final IRoleSearchService roleSearchService;

	public UserUploadProjectCapabilityVoter(IRoleProvider roleProvider, IRoleSearchService roleSearchService) {
		this.roleProvider = Objects.requireNonNull(roleProvider);
		this.roleSearchService = Objects.requireNonNull(roleSearchService);
	}

	@Override
	public CapabilityVote vote(String type, String identifier, String capability) {
		// The null check is part of the match, so a null identifier yields ABSTAIN rather than
		// DENIED.
		if ("User".equals(type) && "upload_project".equals(capability) && identifier != null) {
			var vote = CapabilityVote.DENIED;
			var authentication = SecurityContextHolder.getContext().getAuthentication();
			// Both conditions must hold before any role query. For example, caller "dan" uploading
			// for "dan" proceeds, but uploading for "eve" stays DENIED.
			if (authentication.isAuthenticated() && authentication.getName().equals(identifier)) {
				var username = authentication.getName();

				// Roles are reduced to their ids, the form the permission query takes. For
				// example, roles with ids r1 and r2 become [r1, r2].
				var roles = roleProvider.getUserRoles(username).stream().map(Role::getId).toList();
				var hasPermission = roleSearchService.existsPermissionByResourceTypeAndActionAndResourceId(roles, type, capability, identifier);
				if (hasPermission) {
					vote = CapabilityVote.GRANTED;
				}
			}
			return vote;
		}
		return CapabilityVote.ABSTAIN;
	}
}
