/*
 * Grants a capability when the caller is not anonymous, has at least one role, and the role search
 * service confirms that one of those role ids holds the permission for type, capability and
 * identifier. Otherwise it returns DENIED and never abstains. The list and view user voters
 * delegate to it after their own checks.
 */
package fr.brarivan.ocp.application.capabilities.services.strategies;

import fr.brarivan.ocp.application.capabilities.services.strategies.api.IRoleBasedCapabilityVoterStrategy;
import fr.brarivan.ocp.application.role.services.api.IRoleProvider;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Role;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IRoleSearchService;

import java.util.Objects;

import org.eclipse.sirius.web.application.capability.services.CapabilityVote;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
public class RoleBasedCapabilityVoterStrategy implements IRoleBasedCapabilityVoterStrategy {

	private final IRoleProvider roleProvider;

	private final IRoleSearchService roleSearchService;

	public RoleBasedCapabilityVoterStrategy(IRoleProvider roleProvider, IRoleSearchService roleSearchService) {
		this.roleProvider = Objects.requireNonNull(roleProvider);
		this.roleSearchService = Objects.requireNonNull(roleSearchService);
	}

	@Override
	public CapabilityVote vote(String type, String identifier, String capability) {
		CapabilityVote vote = CapabilityVote.DENIED;
		var authentication = SecurityContextHolder.getContext().getAuthentication();
		// Anonymous callers are denied outright. For any other authentication, only its name is
		// used.
		if (!(authentication instanceof AnonymousAuthenticationToken)) {
			var username = authentication.getName();
			// Roles come from the role provider by username and are reduced to ids for the
			// permission query.
			var rolesIds = roleProvider.getUserRoles(username).stream().map(Role::getId).toList();
			// An empty role list short-circuits to DENIED without querying permissions.
			if (!rolesIds.isEmpty()) {
				var hasPermission = roleSearchService.existsPermissionByResourceTypeAndActionAndResourceId(rolesIds, type, capability, identifier);
				if (hasPermission) {
					vote = CapabilityVote.GRANTED;
				}
			}
		}
		return vote;
	}
}
