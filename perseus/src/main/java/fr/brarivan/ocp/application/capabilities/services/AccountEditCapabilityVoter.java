/*
 * Votes on whether the current caller may edit an account. Only the Account/edit pair is judged,
 * by passing type, identifier and capability unchanged to the shared role-based strategy and
 * returning its vote. Any other pair gets ABSTAIN, so this voter never blocks unrelated checks.
 */
package fr.brarivan.ocp.application.capabilities.services;

import fr.brarivan.ocp.application.capabilities.CapabilityVoter;
import fr.brarivan.ocp.application.capabilities.services.strategies.api.IRoleBasedCapabilityVoterStrategy;

import java.util.Objects;

import org.eclipse.sirius.web.application.capability.services.CapabilityVote;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityVoter;
import org.springframework.transaction.annotation.Transactional;

@CapabilityVoter(type = "Account", capability = "edit", description = """
		Someone can edit an account if the following criteria are satisfied:

		- They have a role with the Account:edit permission
		""")
public class AccountEditCapabilityVoter implements ICapabilityVoter {

	private final IRoleBasedCapabilityVoterStrategy roleBasedCapabilityVoterStrategy;

	public AccountEditCapabilityVoter(IRoleBasedCapabilityVoterStrategy roleBasedCapabilityVoterStrategy) {
		this.roleBasedCapabilityVoterStrategy = Objects.requireNonNull(roleBasedCapabilityVoterStrategy);
	}

	/**
	 * Through a Spring proxy, the strategy's lookups share one read-only transaction.
	 */
	@Transactional(readOnly = true)
	@Override
	public CapabilityVote vote(String type, String identifier, String capability) {
		// Constant-first equals calls make a null type or capability fall through to ABSTAIN
		// rather than raise an exception.
		if ("Account".equals(type) && "edit".equals(capability)) {
			return this.roleBasedCapabilityVoterStrategy.vote(type, identifier, capability);
		}
		return CapabilityVote.ABSTAIN;
	}

}
