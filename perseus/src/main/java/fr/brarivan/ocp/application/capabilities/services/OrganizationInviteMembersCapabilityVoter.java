/*
 * Votes on inviting members into an organization by forwarding Organization:invite_members
 * requests to the organization admin strategy and abstaining on any other pair.
 */
package fr.brarivan.ocp.application.capabilities.services;

import fr.brarivan.ocp.application.capabilities.CapabilityVoter;
import fr.brarivan.ocp.application.capabilities.services.strategies.api.IOrganizationAdminBaseCapabilityVoterStrategy;

import java.util.Objects;

import org.eclipse.sirius.web.application.capability.services.CapabilityVote;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityVoter;

@CapabilityVoter(type = "Organization", capability = "invite_members", description = """
        Someone can invite members to an organization if the following criteria are satisfied:

        - They have the role with the Organization:invite_members
        - The users being invited in an organization in which they are an admin
        """)
public class OrganizationInviteMembersCapabilityVoter implements ICapabilityVoter {

    private final IOrganizationAdminBaseCapabilityVoterStrategy organizationAdminBaseCapabilityVoterStrategy;

    public OrganizationInviteMembersCapabilityVoter(IOrganizationAdminBaseCapabilityVoterStrategy organizationAdminBaseCapabilityVoterStrategy) {
        // Fails with a NullPointerException at construction if no strategy is provided.
        this.organizationAdminBaseCapabilityVoterStrategy = Objects.requireNonNull(organizationAdminBaseCapabilityVoterStrategy);
    }

    @Override
    public CapabilityVote vote(String type, String identifier, String capability) {
        // Unlike the delete or remove_member voters, this one makes no identifier check, so a null
        // identifier is forwarded and its handling depends on the strategy. Matching is exact, so
        // "invite_member" abstains.
        if ("Organization".equals(type) && "invite_members".equals(capability)) {
            // The strategy's result is passed back unchanged.
            return this.organizationAdminBaseCapabilityVoterStrategy.vote(type, identifier, capability);
        }
        return CapabilityVote.ABSTAIN;
    }

}
