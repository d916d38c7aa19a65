/*
 * Decides whether a team may be created by passing the Team/create pair to the role-based strategy
 * and abstaining on every other pair. No identifier or ownership check runs here, so the role
 * permission alone decides.
 */
package fr.brarivan.ocp.application.capabilities.services;

import fr.brarivan.ocp.application.capabilities.CapabilityVoter;
import fr.brarivan.ocp.application.capabilities.services.strategies.api.IRoleBasedCapabilityVoterStrategy;

import java.util.Objects;

import org.eclipse.sirius.web.application.capability.services.CapabilityVote;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityVoter;
import org.springframework.stereotype.Service;

@CapabilityVoter(
        type = "Team",
        capability = "create",
        description = """
                Someone can create a team if the following criteria are satisfied:

                - They have a role with the Team:create permission
                """
)
@Service
public class TeamCreateCapabilityVoter implements ICapabilityVoter {

    private final IRoleBasedCapabilityVoterStrategy roleBasedCapabilityVoterStrategy;

    public TeamCreateCapabilityVoter(IRoleBasedCapabilityVoterStrategy roleBasedCapabilityVoterStrategy) {
        this.roleBasedCapabilityVoterStrategy = Objects.requireNonNull(roleBasedCapabilityVoterStrategy);
    }

    @Override
    public CapabilityVote vote(String type, String identifier, String capability) {
        // The identifier is not required here; it is forwarded as received, null included.
        if ("Team".equals(type) && "create".equals(capability)) {
            return this.roleBasedCapabilityVoterStrategy.vote(type, identifier, capability);
        }
        // Any other type or capability is left to other voters.
        return CapabilityVote.ABSTAIN;
    }
}
