/*
 * Grants a project capability only when the caller's principal is an authenticated IOCPUser with
 * at least one role, and two checks pass. The first is the role search service confirming a role
 * permission for type, capability and identifier. The second is the project permission predicate
 * confirming that the caller's account holds the matching permission on that specific project. Any
 * other outcome stays DENIED, and this strategy never abstains.
 */
package fr.brarivan.ocp.application.capabilities.services.strategies;

import fr.brarivan.ocp.application.capabilities.services.strategies.api.IProjectPermissionCapabilityVoterStrategy;
import fr.brarivan.ocp.application.role.services.api.IRoleProvider;
import fr.brarivan.ocp.domain.boundedcontexts.account.IOCPUser;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Role;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IProjectPermissionPredicate;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IRoleSearchService;

import java.util.Objects;

import org.eclipse.sirius.web.application.capability.services.CapabilityVote;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
public class ProjectPermissionCapabilityVoterStrategy implements IProjectPermissionCapabilityVoterStrategy {

	private final IRoleProvider roleProvider;

	private final IRoleSearchService roleSearchService;

	/**
	 * This predicate answers per-project permissions keyed by account id, project identifier and a
	 * "type:capability" string.
	 */
	private final IProjectPermissionPredicate projectPermissionPredicate;

	public ProjectPermissionCapabilityVoterStrategy(IRoleProvider roleProvider, IRoleSearchService roleSearchService,
			IProjectPermissionPredicate projectPermissionPredicate) {
		this.roleProvider = Objects.requireNonNull(roleProvider);
		this.roleSearchService = Objects.requireNonNull(roleSearchService);
		this.projectPermissionPredicate = Objects.requireNonNull(projectPermissionPredicate);
	}

	@Override
	public CapabilityVote vote(String type, String identifier, String capability) {
		CapabilityVote vote = CapabilityVote.DENIED;
		var authentication = SecurityContextHolder.getContext().getAuthentication();
		// Principals that are not IOCPUser are denied without any role lookup, because the account
		// id is only available from that type.
		if (authentication.getPrincipal() instanceof IOCPUser ocpUser && authentication.isAuthenticated()) {
			var username = authentication.getName();
			var rolesIds = this.roleProvider.getUserRoles(username).stream().map(Role::getId).toList();
			// With no roles, neither query runs and the vote stays DENIED.
			if (!rolesIds.isEmpty()) {
				boolean hasRolePermission = this.roleSearchService.existsPermissionByResourceTypeAndActionAndResourceId(
						rolesIds, type, capability, identifier);
				// Project permissions are identified as "<type>:<capability>"
				boolean hasProjectPermission = this.projectPermissionPredicate.hasProjectPermission(
						ocpUser.getAccountId(), identifier, type + ":" + capability);
				// For example, type "Project" and capability "edit" check "Project:edit" for the
				// caller's account on the given project. That check and the role permission must
				// both be true for GRANTED.
				if (hasRolePermission && hasProjectPermission) {
					vote = CapabilityVote.GRANTED;
				}
			}
		}
		return vote;
	}

}
