/*
 * Votes on whether the current caller may view an account's activity. Only the
 * Account/view_activity pair is handled: the arguments go unchanged to the shared role-based
 * strategy, and its vote is returned as is. Any other pair, including Account/view, gets ABSTAIN.
 */
package fr.brarivan.ocp.application.capabilities.services;

import fr.brarivan.ocp.application.capabilities.CapabilityVoter;
import fr.brarivan.ocp.application.capabilities.services.strategies.api.IRoleBasedCapabilityVoterStrategy;

import java.util.Objects;

import org.eclipse.sirius.web.application.capability.services.CapabilityVote;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityVoter;
import org.springframework.transaction.annotation.Transactional;

@CapabilityVoter(type = "Account", capability = "view_activity", description = """
		Someone can view an account activity if the following criteria are satisfied:

		- They have a role with the Account:view_activity permission
		""")
public class AccountViewActivityCapabilityVoter implements ICapabilityVoter {

	private final IRoleBasedCapabilityVoterStrategy roleBasedCapabilityVoterStrategy;

	public AccountViewActivityCapabilityVoter(IRoleBasedCapabilityVoterStrategy roleBasedCapabilityVoterStrategy) {
		this.roleBasedCapabilityVoterStrategy = Objects.requireNonNull(roleBasedCapabilityVoterStrategy);
	}

	/**
	 * When called through a Spring proxy, the delegated strategy lookup runs within one read-only
	 * transaction.
	 */
	@Transactional(readOnly = true)
	@Override
	public CapabilityVote vote(String type, String identifier, String capability) {
		// The capability string must match view_activity exactly; a null type or capability fails
		// the constant-first comparison and leads to ABSTAIN.
		if ("Account".equals(type) && "view_activity".equals(capability)) {
			return this.roleBasedCapabilityVoterStrategy.vote(type, identifier, capability);
		}
		return CapabilityVote.ABSTAIN;
	}

}
