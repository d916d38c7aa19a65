/*
 * Answers User:view requests purely by delegating to the role-based strategy and abstains for
 * everything else. Unlike the list voters, it does not require the caller to be the viewed user,
 * so any role holding the permission for that identifier is enough.
 */
package fr.brarivan.ocp.application.capabilities.services;

import fr.brarivan.ocp.application.capabilities.CapabilityVoter;
import fr.brarivan.ocp.application.capabilities.services.strategies.api.IRoleBasedCapabilityVoterStrategy;

import java.util.Objects;

import org.eclipse.sirius.web.application.capability.services.CapabilityVote;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityVoter;
import org.springframework.transaction.annotation.Transactional;

@CapabilityVoter(type = "User", capability = "view", description = """
		Someone can view a user if the following criteria are satisfied:

		- They have a role with the User:view permission
		""")
public class UserViewCapabilityVoter implements ICapabilityVoter {

	private final IRoleBasedCapabilityVoterStrategy roleBasedCapabilityVoterStrategy;

	public UserViewCapabilityVoter(IRoleBasedCapabilityVoterStrategy roleBasedCapabilityVoterStrategy) {
		this.roleBasedCapabilityVoterStrategy = Objects.requireNonNull(roleBasedCapabilityVoterStrategy);
	}

	@Override
	@Transactional(readOnly = true)
	public CapabilityVote vote(String type, String identifier, String capability) {
		if ("User".equals(type) && "view".equals(capability)) {
			// The strategy's GRANTED or DENIED is returned unchanged, so this voter never adds its
			// own denial.
			return this.roleBasedCapabilityVoterStrategy.vote(type, identifier, capability);
		}
		return CapabilityVote.ABSTAIN;
	}

}
