/*
 * Decides whether the caller may list a user's organization memberships. Requests for another type
 * or capability get ABSTAIN. Matching requests start at DENIED and go to the shared role-based
 * strategy only when the caller is not anonymous and their authentication name equals the
 * requested user identifier. The strategy's answer then becomes the vote, so GRANTED needs both
 * the self-match and the role permission.
 */
package fr.brarivan.ocp.application.capabilities.services;

import fr.brarivan.ocp.application.capabilities.CapabilityVoter;
import fr.brarivan.ocp.application.capabilities.services.strategies.api.IRoleBasedCapabilityVoterStrategy;

import java.util.Objects;

import org.eclipse.sirius.web.application.capability.services.CapabilityVote;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityVoter;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

@CapabilityVoter(type = "User", capability = "list_organization_memberships", description = """
		Someone can list organization memberships of a user if the following criteria are satisfied:

		- They have the role with the User:list_organization_memberships permission
		- The user calling for this vote requests its own organization memberships
		""")
public class UserListOrganizationMembershipsCapabilityVoter implements ICapabilityVoter {

	private final IRoleBasedCapabilityVoterStrategy roleBasedCapabilityVoterStrategy;

	public UserListOrganizationMembershipsCapabilityVoter(IRoleBasedCapabilityVoterStrategy roleBasedCapabilityVoterStrategy) {
		// The strategy is required non-null here, so a missing collaborator fails at construction
		// rather than on the first vote.
		this.roleBasedCapabilityVoterStrategy = Objects.requireNonNull(roleBasedCapabilityVoterStrategy);
	}

	@Override
	public CapabilityVote vote(String type, String identifier, String capability) {
		if ("User".equals(type) && "list_organization_memberships".equals(capability)) {
			var vote = CapabilityVote.DENIED;
			var authentication = SecurityContextHolder.getContext().getAuthentication();

			if (!(authentication instanceof AnonymousAuthenticationToken)) {
				// Despite its name, this variable holds only an exact, case-sensitive comparison
				// of the caller's name with the identifier. For example, caller "alice" asking
				// about "Alice" stays DENIED and no role lookup runs.
				var hasViewResourcePermission = authentication.getName().equals(identifier);
				if (hasViewResourcePermission) {
					vote = this.roleBasedCapabilityVoterStrategy.vote(type, identifier, capability);
				}
			}
			return vote;
		}
		return CapabilityVote.ABSTAIN;
	}

}
