/*
 * Votes on viewing organization settings, which are a separate "OrganizationSettings" type. View
 * requests for that type are delegated to the organization admin strategy, and the rest abstain.
 */
package fr.brarivan.ocp.application.capabilities.services;

import fr.brarivan.ocp.application.capabilities.CapabilityVoter;
import fr.brarivan.ocp.application.capabilities.services.strategies.api.IOrganizationAdminBaseCapabilityVoterStrategy;

import java.util.Objects;

import org.eclipse.sirius.web.application.capability.services.CapabilityVote;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityVoter;
import org.springframework.transaction.annotation.Transactional;

@CapabilityVoter(type = "OrganizationSettings", capability = "view", description = """
        Someone can view the settings of an organization if the following criteria are satisfied:

        - They have a role with the OrganizationSettings:view permission
        """)
public class OrganizationSettingsViewCapabilityVoter implements ICapabilityVoter {

    private final IOrganizationAdminBaseCapabilityVoterStrategy organizationAdminBaseCapabilityVoterStrategy;

    public OrganizationSettingsViewCapabilityVoter(IOrganizationAdminBaseCapabilityVoterStrategy organizationAdminBaseCapabilityVoterStrategy) {
        // Throws a NullPointerException at construction if no strategy is supplied.
        this.organizationAdminBaseCapabilityVoterStrategy = Objects.requireNonNull(organizationAdminBaseCapabilityVoterStrategy);
    }

    /**
     * When called through Spring's proxy, the vote, strategy call included, runs in one read-only
     * transaction.
     */
    @Override
    @Transactional(readOnly = true)
    public CapabilityVote vote(String type, String identifier, String capability) {
        // The strategy receives the type string "OrganizationSettings", not "Organization". A
        // request typed "Organization" with capability view abstains here and is matched by the
        // Organization:view voter instead.
        if ("OrganizationSettings".equals(type) && "view".equals(capability)) {
            return this.organizationAdminBaseCapabilityVoterStrategy.vote(type, identifier, capability);
        }
        return CapabilityVote.ABSTAIN;
    }

}
