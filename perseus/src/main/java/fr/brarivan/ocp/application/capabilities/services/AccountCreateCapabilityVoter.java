/*
 * Votes on whether the current caller may create an account. It answers only the Account/create
 * pair and hands that request unchanged to the injected role-based strategy, whose vote it returns
 * as is. Every other pair gets ABSTAIN, leaving the decision to other voters.
 */
package fr.brarivan.ocp.application.capabilities.services;

import fr.brarivan.ocp.application.capabilities.CapabilityVoter;
import fr.brarivan.ocp.application.capabilities.services.strategies.api.IRoleBasedCapabilityVoterStrategy;

import java.util.Objects;

import org.eclipse.sirius.web.application.capability.services.CapabilityVote;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityVoter;
import org.springframework.transaction.annotation.Transactional;

@CapabilityVoter(type = "Account", capability = "create", description = """
		Someone can create an account if the following criteria are satisfied:

		- They have a role with the Account:create permission
		""")
public class AccountCreateCapabilityVoter implements ICapabilityVoter {

	private final IRoleBasedCapabilityVoterStrategy roleBasedCapabilityVoterStrategy;

	public AccountCreateCapabilityVoter(IRoleBasedCapabilityVoterStrategy roleBasedCapabilityVoterStrategy) {
		this.roleBasedCapabilityVoterStrategy = Objects.requireNonNull(roleBasedCapabilityVoterStrategy);
	}

	/**
	 * When called through a Spring proxy, the delegated strategy call runs inside one read-only
	 * transaction.
	 */
	@Transactional(readOnly = true)
	@Override
	public CapabilityVote vote(String type, String identifier, String capability) {
		// The literals sit on the left, so a null type or capability simply fails the match and
		// yields ABSTAIN instead of throwing.
		if ("Account".equals(type) && "create".equals(capability)) {
			return this.roleBasedCapabilityVoterStrategy.vote(type, identifier, capability);
		}
		return CapabilityVote.ABSTAIN;
	}

}
