/*
 * Votes on listing organizations by handing Organization:list requests to the role-based strategy
 * and abstaining otherwise; no organization identifier is needed for the match.
 */
package fr.brarivan.ocp.application.capabilities.services;

import fr.brarivan.ocp.application.capabilities.CapabilityVoter;
import fr.brarivan.ocp.application.capabilities.services.strategies.api.IRoleBasedCapabilityVoterStrategy;

import java.util.Objects;

import org.eclipse.sirius.web.application.capability.services.CapabilityVote;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityVoter;

@CapabilityVoter(type = "Organization", capability = "list", description = """
        Someone can list organizations their own if the following criteria are satisfied:

        - They have the role with the Organization:list permission
        """)
public class OrganizationListCapabilityVoter implements ICapabilityVoter {

    private final IRoleBasedCapabilityVoterStrategy roleBasedCapabilityVoterStrategy;

    public OrganizationListCapabilityVoter(IRoleBasedCapabilityVoterStrategy roleBasedCapabilityVoterStrategy) {
        // A missing strategy is rejected at construction with a NullPointerException.
        this.roleBasedCapabilityVoterStrategy = Objects.requireNonNull(roleBasedCapabilityVoterStrategy);
    }

    @Override
    public CapabilityVote vote(String type, String identifier, String capability) {
        // The identifier is never inspected, so ("Organization", null, "list") is delegated just
        // like a request with an id. Comparisons are case-sensitive, so "List" abstains.
        if ("Organization".equals(type) && "list".equals(capability)) {
            return this.roleBasedCapabilityVoterStrategy.vote(type, identifier, capability);
        }
        return CapabilityVote.ABSTAIN;
    }

}
