/*
 * Votes on deleting an organization. Organization:delete requests that carry an organization
 * identifier go to the organization admin strategy, and all others get an abstention.
 */
package fr.brarivan.ocp.application.capabilities.services;

import fr.brarivan.ocp.application.capabilities.CapabilityVoter;
import fr.brarivan.ocp.application.capabilities.services.strategies.api.IOrganizationAdminBaseCapabilityVoterStrategy;

import java.util.Objects;

import org.eclipse.sirius.web.application.capability.services.CapabilityVote;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityVoter;

@CapabilityVoter(type = "Organization", capability = "delete", description = """
        Someone can delete an organization if the following criteria are satisfied:

        - They have the role with the Organization:delete
        - They try to delete an organization they administrate
        """)
public class OrganizationDeleteCapabilityVoter implements ICapabilityVoter {

    private final IOrganizationAdminBaseCapabilityVoterStrategy organizationAdminBaseCapabilityVoterStrategy;

    public OrganizationDeleteCapabilityVoter(IOrganizationAdminBaseCapabilityVoterStrategy organizationAdminBaseCapabilityVoterStrategy) {
        // Throws a NullPointerException at construction if the strategy is missing.
        this.organizationAdminBaseCapabilityVoterStrategy = Objects.requireNonNull(organizationAdminBaseCapabilityVoterStrategy);
    }

    @Override
    public CapabilityVote vote(String type, String identifier, String capability) {
        // All three conditions must hold. ("Organization", "42", "delete") is delegated, while
        // ("Organization", null, "delete") or ("Organization", "42", "view") returns ABSTAIN
        // without touching the strategy.
        if ("Organization".equals(type) && "delete".equals(capability) && identifier != null) {
            // The strategy's vote is returned unchanged, so its grant, denial or abstention is
            // this voter's answer.
            return this.organizationAdminBaseCapabilityVoterStrategy.vote(type, identifier, capability);
        }
        return CapabilityVote.ABSTAIN;
    }

}
