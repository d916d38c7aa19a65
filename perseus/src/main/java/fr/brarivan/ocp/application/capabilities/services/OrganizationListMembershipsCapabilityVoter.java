/*
 * Votes on listing the organizations a user belongs to, delegating Organization:list_memberships
 * requests to the role-based strategy and abstaining on all others.
 */
package fr.brarivan.ocp.application.capabilities.services;

import fr.brarivan.ocp.application.capabilities.CapabilityVoter;
import fr.brarivan.ocp.application.capabilities.services.strategies.api.IRoleBasedCapabilityVoterStrategy;

import java.util.Objects;

import org.eclipse.sirius.web.application.capability.services.CapabilityVote;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityVoter;

@CapabilityVoter(type = "Organization", capability = "list_memberships", description = """
        Someone can list organizations they are member if the following criteria are satisfied:

        - They have the role with the Organization:list_memberships permission
        """)
public class OrganizationListMembershipsCapabilityVoter implements ICapabilityVoter {

    private final IRoleBasedCapabilityVoterStrategy roleBasedCapabilityVoterStrategy;

    public OrganizationListMembershipsCapabilityVoter(IRoleBasedCapabilityVoterStrategy roleBasedCapabilityVoterStrategy) {
        // A null strategy fails construction with a NullPointerException.
        this.roleBasedCapabilityVoterStrategy = Objects.requireNonNull(roleBasedCapabilityVoterStrategy);
    }

    @Override
    public CapabilityVote vote(String type, String identifier, String capability) {
        // Only type and capability are compared, so the identifier, null or not, is passed
        // through. "list_memberships" and "list_members" are distinct strings handled by different
        // voters.
        if ("Organization".equals(type) && "list_memberships".equals(capability)) {
            // The role-based strategy's answer is returned as is.
            return this.roleBasedCapabilityVoterStrategy.vote(type, identifier, capability);
        }
        return CapabilityVote.ABSTAIN;
    }

}
