/*
 * Votes on changing a member's role in an organization. Only Organization:edit_member_role
 * requests that name an organization are delegated to the organization admin strategy, and the
 * rest abstain.
 */
package fr.brarivan.ocp.application.capabilities.services;

import fr.brarivan.ocp.application.capabilities.CapabilityVoter;
import fr.brarivan.ocp.application.capabilities.services.strategies.api.IOrganizationAdminBaseCapabilityVoterStrategy;

import java.util.Objects;

import org.eclipse.sirius.web.application.capability.services.CapabilityVote;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityVoter;

@CapabilityVoter(type = "Organization", capability = "edit_member_role", description = """
        Someone can edit the role of a member in an organization if the following criteria are satisfied:

        - They have the role with the Organization:edit_member_role
        - They edit the role of a member in an organization they administrate
        """)
public class OrganizationEditMemberRoleCapabilityVoter implements ICapabilityVoter {

    private final IOrganizationAdminBaseCapabilityVoterStrategy organizationAdminBaseCapabilityVoterStrategy;

    public OrganizationEditMemberRoleCapabilityVoter(IOrganizationAdminBaseCapabilityVoterStrategy organizationAdminBaseCapabilityVoterStrategy) {
        // Stores the required strategy; a null argument ends construction with a
        // NullPointerException.
        this.organizationAdminBaseCapabilityVoterStrategy = Objects.requireNonNull(organizationAdminBaseCapabilityVoterStrategy);
    }

    @Override
    public CapabilityVote vote(String type, String identifier, String capability) {
        // The request must name an organization: without an identifier the voter abstains, so the
        // strategy always receives a non-null id. Only the organization takes part in the vote,
        // not the member whose role changes.
        if ("Organization".equals(type) && "edit_member_role".equals(capability) && identifier != null) {
            return this.organizationAdminBaseCapabilityVoterStrategy.vote(type, identifier, capability);
        }
        return CapabilityVote.ABSTAIN;
    }

}
