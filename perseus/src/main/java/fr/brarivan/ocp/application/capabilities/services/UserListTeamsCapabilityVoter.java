/*
 * Decides whether the caller may list a user's teams. The caller must be non-anonymous and asking
 * about their own user identifier, and the role-based strategy must then grant the User:list_teams
 * permission for that identifier. Unrelated requests return ABSTAIN.
 */
package fr.brarivan.ocp.application.capabilities.services;

import fr.brarivan.ocp.application.capabilities.CapabilityVoter;
import fr.brarivan.ocp.application.capabilities.services.strategies.api.IRoleBasedCapabilityVoterStrategy;

import java.util.Objects;

import org.eclipse.sirius.web.application.capability.services.CapabilityVote;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityVoter;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

@CapabilityVoter(type = "User", capability = "list_teams", description= """
		Someone can list the teams of a user if the following criteria are satisfied:

		- They have the role with the User:list_teams permission
		- They are trying to list their own teams
		""")
public class UserListTeamsCapabilityVoter implements ICapabilityVoter {


	private final IRoleBasedCapabilityVoterStrategy roleBasedCapabilityVoterStrategy;

	public UserListTeamsCapabilityVoter(IRoleBasedCapabilityVoterStrategy roleBasedCapabilityVoterStrategy) {
		this.roleBasedCapabilityVoterStrategy = Objects.requireNonNull(roleBasedCapabilityVoterStrategy);
	}
	@Override
	public CapabilityVote vote(String type, String identifier, String capability) {
		// Once type and capability match, this voter never abstains. Every path below ends in
		// DENIED or the strategy's vote.
		if ("User".equals(type) && "list_teams".equals(capability)){
			var vote = CapabilityVote.DENIED;
			var authentication = SecurityContextHolder.getContext().getAuthentication();

			if (!(authentication instanceof AnonymousAuthenticationToken)) {
				// Only the caller's own name passes this test. For example, "bob" listing teams of
				// "carol" returns DENIED without consulting roles.
				var hasListResourcePermission = authentication.getName().equals(identifier);
				if (hasListResourcePermission) {
					vote = this.roleBasedCapabilityVoterStrategy.vote(type, identifier, capability);
				}
			}
			return vote;
		}
		return CapabilityVote.ABSTAIN;
	}

}
