/*
 * Votes on viewing an organization with the role-based strategy, forwarding Organization:view
 * requests and abstaining on every other type and capability pair.
 */
package fr.brarivan.ocp.application.capabilities.services;

import fr.brarivan.ocp.application.capabilities.CapabilityVoter;
import fr.brarivan.ocp.application.capabilities.services.strategies.api.IRoleBasedCapabilityVoterStrategy;

import java.util.Objects;

import org.eclipse.sirius.web.application.capability.services.CapabilityVote;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityVoter;
import org.springframework.transaction.annotation.Transactional;

@CapabilityVoter(type = "Organization", capability = "view", description = """
        Someone can view an organization if the following criteria are satified:

        - They have a role with the Organization:view permission
        """)
public class OrganizationViewCapabilityVoter implements ICapabilityVoter {

    private final IRoleBasedCapabilityVoterStrategy roleBasedCapabilityVoterStrategy;

    public OrganizationViewCapabilityVoter(IRoleBasedCapabilityVoterStrategy roleBasedCapabilityVoterStrategy) {
        // Fails with a NullPointerException at construction if the strategy is null.
        this.roleBasedCapabilityVoterStrategy = Objects.requireNonNull(roleBasedCapabilityVoterStrategy);
    }

    /**
     * When called through Spring's proxy, the whole vote, strategy call included, runs in a
     * read-only transaction.
     */
    @Override
    @Transactional(readOnly = true)
    public CapabilityVote vote(String type, String identifier, String capability) {
        // The identifier is not examined and goes to the strategy as received.
        // OrganizationSettings:view is a different type and abstains here.
        if ("Organization".equals(type) && "view".equals(capability)) {
            return this.roleBasedCapabilityVoterStrategy.vote(type, identifier, capability);
        }
        return CapabilityVote.ABSTAIN;
    }

}
