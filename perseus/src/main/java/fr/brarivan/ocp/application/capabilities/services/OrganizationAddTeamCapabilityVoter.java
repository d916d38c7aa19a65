/*
 * Decides the add_team capability on organizations. It matches the request against one type and
 * capability pair and hands matched requests to the shared organization admin strategy; every
 * other request gets an abstention.
 */
package fr.brarivan.ocp.application.capabilities.services;

import fr.brarivan.ocp.application.capabilities.CapabilityVoter;
import fr.brarivan.ocp.application.capabilities.services.strategies.api.IOrganizationAdminBaseCapabilityVoterStrategy;

import java.util.Objects;

import org.eclipse.sirius.web.application.capability.services.CapabilityVote;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityVoter;
import org.springframework.stereotype.Service;

@CapabilityVoter(type = "Organization", capability = "add_team", description = """
        Someone can create a team if the following criteria are satisfied:

        - They have a role with the Organization:add_team permission
        - The team is being created in an organization in which they are an admin
        """)
@Service
public class OrganizationAddTeamCapabilityVoter implements ICapabilityVoter {

    private final IOrganizationAdminBaseCapabilityVoterStrategy organizationAdminBaseCapabilityVoterStrategy;

    public OrganizationAddTeamCapabilityVoter(IOrganizationAdminBaseCapabilityVoterStrategy organizationAdminBaseCapabilityVoterStrategy) {
        // Fails fast with a NullPointerException when no strategy is injected, so vote never
        // dereferences a missing delegate.
        this.organizationAdminBaseCapabilityVoterStrategy = Objects.requireNonNull(organizationAdminBaseCapabilityVoterStrategy);
    }

    @Override
    public CapabilityVote vote(String type, String identifier, String capability) {
        // Both comparisons are exact, case-sensitive and null-safe, so type "organization" or a
        // null capability yields ABSTAIN. The identifier is not checked here and reaches the
        // strategy as received.
        if ("Organization".equals(type) && "add_team".equals(capability)) {
            return this.organizationAdminBaseCapabilityVoterStrategy.vote(type, identifier, capability);
        }
        return CapabilityVote.ABSTAIN;
    }

}
