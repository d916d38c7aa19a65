/*
 * Votes on removing a member from an organization. Organization:remove_member requests that name
 * an organization are handed to the organization admin strategy; all others abstain.
 */
package fr.brarivan.ocp.application.capabilities.services;

import fr.brarivan.ocp.application.capabilities.CapabilityVoter;
import fr.brarivan.ocp.application.capabilities.services.strategies.api.IOrganizationAdminBaseCapabilityVoterStrategy;

import java.util.Objects;

import org.eclipse.sirius.web.application.capability.services.CapabilityVote;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityVoter;

@CapabilityVoter(type = "Organization", capability = "remove_member", description = """
        Someone can remove a member from an organization if the following criteria are satisfied:

        - They have the role with the Organization:remove_member
        - They remove a member from an organization they administrate
        """)
public class OrganizationRemoveMemberCapabilityVoter implements ICapabilityVoter {

    private final IOrganizationAdminBaseCapabilityVoterStrategy organizationAdminBaseCapabilityVoterStrategy;

    public OrganizationRemoveMemberCapabilityVoter(IOrganizationAdminBaseCapabilityVoterStrategy organizationAdminBaseCapabilityVoterStrategy) {
        // A null strategy is rejected at construction with a NullPointerException.
        this.organizationAdminBaseCapabilityVoterStrategy = Objects.requireNonNull(organizationAdminBaseCapabilityVoterStrategy);
    }

    @Override
    public CapabilityVote vote(String type, String identifier, String capability) {
        // The vote sees only the organization, not the member being removed, and needs the
        // organization's id: a null identifier abstains instead of reaching the strategy. A null
        // type or capability also abstains, since the literal is the receiver of equals.
        if ("Organization".equals(type) && "remove_member".equals(capability) && identifier != null) {
            return this.organizationAdminBaseCapabilityVoterStrategy.vote(type, identifier, capability);
        }
        return CapabilityVote.ABSTAIN;
    }

}
