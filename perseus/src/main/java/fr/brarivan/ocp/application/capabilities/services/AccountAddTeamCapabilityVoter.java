/*
 * Decides whether the signed-in user may add a team to an account. It judges only the
 * Account/add_team pair and returns ABSTAIN for every other pair. To pass, the caller must be the
 * account itself, meaning the authenticated name equals the identifier. The caller must also hold
 * a role that has the add_team permission on that account.
 */
package fr.brarivan.ocp.application.capabilities.services;

import fr.brarivan.ocp.application.capabilities.CapabilityVoter;
import fr.brarivan.ocp.application.role.services.api.IRoleProvider;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Role;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IRoleSearchService;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.web.application.capability.services.CapabilityVote;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityVoter;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@CapabilityVoter(type = "Account", capability = "add_team", description = """
		Someone can create a team if the following criteria are satisfied:

		- They have a role with the Account:add_team permission
		- The team is being created in their account
		""")
@Service
public class AccountAddTeamCapabilityVoter implements ICapabilityVoter {

	private final IRoleProvider roleProvider;

	private final IRoleSearchService roleSearchService;

	public AccountAddTeamCapabilityVoter(IRoleProvider roleProvider, IRoleSearchService roleSearchService) {
		this.roleProvider = Objects.requireNonNull(roleProvider);
		this.roleSearchService = Objects.requireNonNull(roleSearchService);
	}

	@Override
	public CapabilityVote vote(String type, String identifier, String capability) {
		if ("Account".equals(type) && "add_team".equals(capability)) {
			// Starts from DENIED, so each failed check below falls through to a denial rather than
			// to ABSTAIN.
			var vote = CapabilityVote.DENIED;
			Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
			// The account identifier is compared with the authenticated name: user alice asking
			// about account alice passes, while alice asking about bob is denied before any role
			// lookup.
			if (authentication.isAuthenticated() && authentication.getName().equals(identifier)) {
				String username = authentication.getName();
				List<UUID> rolesIds = this.roleProvider.getUserRoles(username).stream().map(Role::getId).toList();
				// A user with no roles is denied without querying permissions; otherwise the query
				// is scoped to these role ids, the type "Account", the action "add_team" and this
				// identifier.
				if (!rolesIds.isEmpty()) {
					boolean hasPermission = this.roleSearchService.existsPermissionByResourceTypeAndActionAndResourceId(rolesIds, type,
							capability, identifier);
					if (hasPermission) {
						vote = CapabilityVote.GRANTED;
					}
				}
			}
			return vote;
		}
		return CapabilityVote.ABSTAIN;
	}
}
