/*
 * Decides whether the caller may list the organizations a user owns, following the same path as
 * the other self-only user voters. Other type or capability pairs get ABSTAIN. A matching request
 * stays DENIED unless the caller is not anonymous and their name equals the identifier. In that
 * case the role-based strategy decides the final vote.
 */
package fr.brarivan.ocp.application.capabilities.services;

import fr.brarivan.ocp.application.capabilities.CapabilityVoter;
import fr.brarivan.ocp.application.capabilities.services.strategies.api.IRoleBasedCapabilityVoterStrategy;

import java.util.Objects;

import org.eclipse.sirius.web.application.capability.services.CapabilityVote;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityVoter;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

@CapabilityVoter(type = "User", capability = "list_owned_organizations", description = """
		Someone can list the organization owned by a user if the following criteria are satisfied:

		- They have the role with the User:list_owned_organizations permission
		- The user calling for this vote requests organizations it owns
		""")
public class UserListOwnedOrganizationsCapabilityVoter implements ICapabilityVoter {

	private final IRoleBasedCapabilityVoterStrategy roleBasedCapabilityVoterStrategy;

	public UserListOwnedOrganizationsCapabilityVoter(IRoleBasedCapabilityVoterStrategy roleBasedCapabilityVoterStrategy) {
		this.roleBasedCapabilityVoterStrategy = Objects.requireNonNull(roleBasedCapabilityVoterStrategy);
	}

	@Override
	public CapabilityVote vote(String type, String identifier, String capability) {
		if ("User".equals(type) && "list_owned_organizations".equals(capability)) {
			var vote = CapabilityVote.DENIED;
			var authentication = SecurityContextHolder.getContext().getAuthentication();

			// Anonymous callers skip both checks and keep DENIED. For any other authentication
			// object, only its name is read.
			if (!(authentication instanceof AnonymousAuthenticationToken)){
				var hasViewResourcePermission = authentication.getName().equals(identifier);
				if (hasViewResourcePermission) {
					// Delegating after the identity match means the role lookup runs only for
					// self-requests, and the strategy may still return DENIED.
					vote = this.roleBasedCapabilityVoterStrategy.vote(type, identifier, capability);
				}
			}
			return vote;
		}
		return CapabilityVote.ABSTAIN;
	}

}
