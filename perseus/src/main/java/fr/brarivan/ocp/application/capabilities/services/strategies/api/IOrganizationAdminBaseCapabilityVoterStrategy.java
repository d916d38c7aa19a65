package fr.brarivan.ocp.application.capabilities.services.strategies.api;

import org.eclipse.sirius.web.application.capability.services.CapabilityVote;

/**
 * Votes for the operations reserved to the administrators of an organization.
 */
public interface IOrganizationAdminBaseCapabilityVoterStrategy {

    CapabilityVote vote(String type, String identifier, String capability);

}
