/*
 * Decides the create capability on organizations through the role-based strategy. For the one
 * matching pair the strategy gets the unchanged type, identifier and capability; nothing else is
 * forwarded.
 */
package fr.brarivan.ocp.application.capabilities.services;

import fr.brarivan.ocp.application.capabilities.CapabilityVoter;
import fr.brarivan.ocp.application.capabilities.services.strategies.api.IRoleBasedCapabilityVoterStrategy;

import java.util.Objects;

import org.eclipse.sirius.web.application.capability.services.CapabilityVote;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityVoter;

@CapabilityVoter(type = "Organization", capability = "create", description = """
        Someone can create an organization if the following criteria are satisfied:

        - They have role the with the Organization:create permission
        """)
public class OrganizationCreateCapabilityVoter implements ICapabilityVoter {

    private final IRoleBasedCapabilityVoterStrategy roleBasedCapabilityVoterStrategy;

    public OrganizationCreateCapabilityVoter(IRoleBasedCapabilityVoterStrategy roleBasedCapabilityVoterStrategy) {
        // A null strategy is rejected here with a NullPointerException rather than on the first
        // vote.
        this.roleBasedCapabilityVoterStrategy = Objects.requireNonNull(roleBasedCapabilityVoterStrategy);
    }

    @Override
    public CapabilityVote vote(String type, String identifier, String capability) {
        // Only type and capability are matched, so ("Organization", null, "create") still reaches
        // the strategy, while ("Project", "1", "create") gets ABSTAIN.
        if ("Organization".equals(type) && "create".equals(capability)) {
            return this.roleBasedCapabilityVoterStrategy.vote(type, identifier, capability);
        }
        return CapabilityVote.ABSTAIN;
    }

}
