/*
 * Votes on whether the current caller may list licenses. It judges only the License/list pair by
 * forwarding the request unchanged to the shared role-based strategy and returning the vote it
 * gets back. Any other pair gets ABSTAIN, leaving the decision to other voters.
 */
package fr.brarivan.ocp.application.capabilities.services;

import fr.brarivan.ocp.application.capabilities.CapabilityVoter;
import fr.brarivan.ocp.application.capabilities.services.strategies.api.IRoleBasedCapabilityVoterStrategy;

import java.util.Objects;

import org.eclipse.sirius.web.application.capability.services.CapabilityVote;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityVoter;
import org.springframework.transaction.annotation.Transactional;

@CapabilityVoter(type = "License", capability = "list", description = """
		Someone can list the licenses if the following criteria are satisfied:

		- They have a role with the License:list permission
		""")
public class LicenseListCapabilityVoter implements ICapabilityVoter {

	private final IRoleBasedCapabilityVoterStrategy roleBasedCapabilityVoterStrategy;

	public LicenseListCapabilityVoter(IRoleBasedCapabilityVoterStrategy roleBasedCapabilityVoterStrategy) {
		this.roleBasedCapabilityVoterStrategy = Objects.requireNonNull(roleBasedCapabilityVoterStrategy);
	}

	/**
	 * Reached through a Spring proxy, the delegated strategy call runs in a read-only transaction.
	 */
	@Transactional(readOnly = true)
	@Override
	public CapabilityVote vote(String type, String identifier, String capability) {
		// With the constants as receivers, a null type or capability is just a mismatch and ends
		// in ABSTAIN.
		if ("License".equals(type) && "list".equals(capability)) {
			return this.roleBasedCapabilityVoterStrategy.vote(type, identifier, capability);
		}
		return CapabilityVote.ABSTAIN;
	}

}
