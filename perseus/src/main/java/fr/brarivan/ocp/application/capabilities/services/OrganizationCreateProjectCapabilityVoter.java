/*
 * Votes on creating a project inside an organization. A request for Organization:create_project
 * that names an organization goes to the organization admin strategy, and any other request is met
 * with an abstention.
 */
package fr.brarivan.ocp.application.capabilities.services;

import fr.brarivan.ocp.application.capabilities.CapabilityVoter;
import fr.brarivan.ocp.application.capabilities.services.strategies.api.IOrganizationAdminBaseCapabilityVoterStrategy;

import java.util.Objects;

import org.eclipse.sirius.web.application.capability.services.CapabilityVote;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityVoter;

@CapabilityVoter(type = "Organization", capability = "create_project", description = """
        Someone can create a project in an organization if the following criteria are satisfied:

        - They have the role with the Organization:create_project permission
        - They create a project in an organization they administrate
        """)
public class OrganizationCreateProjectCapabilityVoter implements ICapabilityVoter {

    private final IOrganizationAdminBaseCapabilityVoterStrategy organizationAdminBaseCapabilityVoterStrategy;

    public OrganizationCreateProjectCapabilityVoter(IOrganizationAdminBaseCapabilityVoterStrategy organizationAdminBaseCapabilityVoterStrategy) {
        // Rejects a null strategy at construction with a NullPointerException.
        this.organizationAdminBaseCapabilityVoterStrategy = Objects.requireNonNull(organizationAdminBaseCapabilityVoterStrategy);
    }

    @Override
    public CapabilityVote vote(String type, String identifier, String capability) {
        // Unlike the role-only voters, a request with the right type and capability but no
        // organization id, e.g. ("Organization", null, "create_project"), abstains instead of
        // reaching the admin strategy.
        if ("Organization".equals(type) && "create_project".equals(capability) && identifier != null) {
            return this.organizationAdminBaseCapabilityVoterStrategy.vote(type, identifier, capability);
        }
        return CapabilityVote.ABSTAIN;
    }

}
