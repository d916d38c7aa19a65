/*
 * Votes on listing an organization's teams by sending Organization:list_teams requests to the
 * organization admin strategy and abstaining on other pairs.
 */
package fr.brarivan.ocp.application.capabilities.services;

import fr.brarivan.ocp.application.capabilities.CapabilityVoter;
import fr.brarivan.ocp.application.capabilities.services.strategies.api.IOrganizationAdminBaseCapabilityVoterStrategy;

import java.util.Objects;

import org.eclipse.sirius.web.application.capability.services.CapabilityVote;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityVoter;

@CapabilityVoter(type = "Organization", capability = "list_teams", description = """
        Someone can list the teams of an organization if the following criteria are satisfied:

        - They have the role with the Organization:list_teams permission
        - They are the organization admin
        """)
public class OrganizationListTeamsCapabilityVoter implements ICapabilityVoter {

    private final IOrganizationAdminBaseCapabilityVoterStrategy organizationAdminBaseCapabilityVoterStrategy;

    public OrganizationListTeamsCapabilityVoter(IOrganizationAdminBaseCapabilityVoterStrategy organizationAdminBaseCapabilityVoterStrategy) {
        // Construction fails with a NullPointerException if the strategy is missing.
        this.organizationAdminBaseCapabilityVoterStrategy = Objects.requireNonNull(organizationAdminBaseCapabilityVoterStrategy);
    }

    @Override
    public CapabilityVote vote(String type, String identifier, String capability) {
        // Unlike list_members, there is no identifier check here: ("Organization", null,
        // "list_teams") reaches the admin strategy, which decides how a missing organization id is
        // answered. Matching is exact and case-sensitive.
        if ("Organization".equals(type) && "list_teams".equals(capability)) {
            return this.organizationAdminBaseCapabilityVoterStrategy.vote(type, identifier, capability);
        }
        // Any other type or capability, including a null one, ends here with ABSTAIN.
        return CapabilityVote.ABSTAIN;
    }

}
