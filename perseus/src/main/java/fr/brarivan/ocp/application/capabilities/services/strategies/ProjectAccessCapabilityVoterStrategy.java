/*
 * Grants a project capability only when all of the following hold: the caller's principal is an
 * IOCPUser, the authentication reports isAuthenticated, the caller has at least one role, one of
 * those roles holds the permission for type, capability and identifier, and the project access
 * predicate confirms the caller's account id may access the project named by the identifier. Any
 * other principal type is denied outright. The vote is therefore the conjunction of a role rule
 * and a per-project access rule.
 */
package fr.brarivan.ocp.application.capabilities.services.strategies;

import fr.brarivan.ocp.application.capabilities.services.strategies.api.IProjectAccessCapabilityVoterStrategy;
import fr.brarivan.ocp.application.role.services.api.IRoleProvider;
import fr.brarivan.ocp.domain.boundedcontexts.account.IOCPUser;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Role;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IProjectAccessPredicate;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IRoleSearchService;

import java.util.Objects;

import org.eclipse.sirius.web.application.capability.services.CapabilityVote;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
public class ProjectAccessCapabilityVoterStrategy implements IProjectAccessCapabilityVoterStrategy {

	private final IRoleProvider roleProvider;
	private final IRoleSearchService roleSearchService;
	private final IProjectAccessPredicate projectAccessPredicate;

	public ProjectAccessCapabilityVoterStrategy(IRoleProvider roleProvider, IRoleSearchService roleSearchService,
			IProjectAccessPredicate projectAccessPredicate) {
		this.roleProvider = Objects.requireNonNull(roleProvider);
		this.roleSearchService = Objects.requireNonNull(roleSearchService);
		this.projectAccessPredicate = Objects.requireNonNull(projectAccessPredicate);
	}

	@Override
	public CapabilityVote vote(String type, String identifier, String capability) {
		CapabilityVote vote = CapabilityVote.DENIED;
		var authentication = SecurityContextHolder.getContext().getAuthentication();
		// The pattern match binds ocpUser, so its account id can reach the access predicate.
		// Principals that are not IOCPUser never get past this line.
		if (authentication.getPrincipal() instanceof IOCPUser ocpUser && authentication.isAuthenticated()) {
			var username = authentication.getName();
			var rolesIds = this.roleProvider.getUserRoles(username).stream().map(Role::getId).toList();
			// An empty role list skips both queries and keeps DENIED.
			if (!rolesIds.isEmpty()) {
				// Both checks are evaluated before being combined, so the access predicate runs
				// even when the role permission is false.
				boolean hasRolePermission = this.roleSearchService.existsPermissionByResourceTypeAndActionAndResourceId(rolesIds, type, capability, identifier);
				boolean hasAccess = this.projectAccessPredicate.hasAccess(ocpUser.getAccountId(), identifier);
				if (hasRolePermission && hasAccess) {
					vote = CapabilityVote.GRANTED;
				}
			}
		}
		return vote;
	}

}
