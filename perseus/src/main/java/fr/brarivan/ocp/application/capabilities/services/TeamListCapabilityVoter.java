/*
 * Decides whether the current request may list teams by passing the Team/list pair to the
 * role-based strategy and abstaining on all other pairs. No team or ownership lookup runs, so the
 * role permission alone decides.
 */
package fr.brarivan.ocp.application.capabilities.services;

import fr.brarivan.ocp.application.capabilities.CapabilityVoter;
import fr.brarivan.ocp.application.capabilities.services.strategies.api.IRoleBasedCapabilityVoterStrategy;

import java.util.Objects;

import org.eclipse.sirius.web.application.capability.services.CapabilityVote;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityVoter;

@CapabilityVoter(
        type = "Team",
        capability = "list",
        description = """
                Someone can list the teams they are member if the following criteria are satisfied:

                - They have the role with the Team:list permission
                """
)
public class TeamListCapabilityVoter implements ICapabilityVoter {

    private final IRoleBasedCapabilityVoterStrategy roleBasedCapabilityVoterStrategy;

    public TeamListCapabilityVoter(IRoleBasedCapabilityVoterStrategy roleBasedCapabilityVoterStrategy) {
        this.roleBasedCapabilityVoterStrategy = Objects.requireNonNull(roleBasedCapabilityVoterStrategy);
    }

    @Override
    public CapabilityVote vote(String type, String identifier, String capability) {
        // No identifier is required; whatever is passed, null included, goes to the strategy as
        // is.
        if ("Team".equals(type) && "list".equals(capability)) {
            return this.roleBasedCapabilityVoterStrategy.vote(type, identifier, capability);
        }
        // Other capabilities are left to the voters that handle them.
        return CapabilityVote.ABSTAIN;
    }
}
