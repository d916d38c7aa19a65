/*
 * Votes on uploading a project into an organization. Organization:upload_project requests that
 * name an organization go to the organization admin strategy, and all others get an abstention.
 */
package fr.brarivan.ocp.application.capabilities.services;

import fr.brarivan.ocp.application.capabilities.CapabilityVoter;
import fr.brarivan.ocp.application.capabilities.services.strategies.api.IOrganizationAdminBaseCapabilityVoterStrategy;

import java.util.Objects;

import org.eclipse.sirius.web.application.capability.services.CapabilityVote;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityVoter;

@CapabilityVoter(type = "Organization", capability = "upload_project", description = """
        Someone can upload a project in an organization if the following criteria are satisfied:

        - They have the role with the Organization:upload_project permission
        - They upload a project in an organization they administrate
        """)
public class OrganizationUploadProjectCapabilityVoter implements ICapabilityVoter {

    private final IOrganizationAdminBaseCapabilityVoterStrategy organizationAdminBaseCapabilityVoterStrategy;

    public OrganizationUploadProjectCapabilityVoter(IOrganizationAdminBaseCapabilityVoterStrategy organizationAdminBaseCapabilityVoterStrategy) {
        // A null strategy stops construction with a NullPointerException.
        this.organizationAdminBaseCapabilityVoterStrategy = Objects.requireNonNull(organizationAdminBaseCapabilityVoterStrategy);
    }

    @Override
    public CapabilityVote vote(String type, String identifier, String capability) {
        // Mirrors the create_project voter: ("Organization", null, "upload_project") abstains and
        // never reaches the strategy, while ("Organization", "3", "upload_project") does.
        if ("Organization".equals(type) && "upload_project".equals(capability) && identifier != null) {
            // The strategy's vote is returned without change, whether it grants, denies or
            // abstains.
            return this.organizationAdminBaseCapabilityVoterStrategy.vote(type, identifier, capability);
        }
        return CapabilityVote.ABSTAIN;
    }

}
