/*
 * Votes on listing an organization's members. Organization:list_members requests that name an
 * organization go to the organization admin strategy, and everything else abstains.
 */
package fr.brarivan.ocp.application.capabilities.services;

import fr.brarivan.ocp.application.capabilities.CapabilityVoter;
import fr.brarivan.ocp.application.capabilities.services.strategies.api.IOrganizationAdminBaseCapabilityVoterStrategy;

import java.util.Objects;

import org.eclipse.sirius.web.application.capability.services.CapabilityVote;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityVoter;

@CapabilityVoter(type = "Organization", capability = "list_members", description = """
        Someone can list the members of an organization if the following criteria are satisfied:

        - They have the role with the Organization_list_members permission
        - They list the members of an organization they administrate
        """)
public class OrganizationListMembersCapabilityVoter implements ICapabilityVoter {

    private final IOrganizationAdminBaseCapabilityVoterStrategy organizationAdminBaseCapabilityVoterStrategy;

    public OrganizationListMembersCapabilityVoter(IOrganizationAdminBaseCapabilityVoterStrategy organizationAdminBaseCapabilityVoterStrategy) {
        // Throws a NullPointerException at construction when the strategy is null.
        this.organizationAdminBaseCapabilityVoterStrategy = Objects.requireNonNull(organizationAdminBaseCapabilityVoterStrategy);
    }

    @Override
    public CapabilityVote vote(String type, String identifier, String capability) {
        // A null identifier is turned away here with ABSTAIN. For example, ("Organization", "7",
        // "list_members") is delegated while ("Organization", null, "list_members") is not.
        if ("Organization".equals(type) && "list_members".equals(capability) && identifier != null) {
            return this.organizationAdminBaseCapabilityVoterStrategy.vote(type, identifier, capability);
        }
        // ABSTAIN, rather than a denial, is returned for every request this voter does not handle.
        return CapabilityVote.ABSTAIN;
    }

}
