package fr.brarivan.ocp.application.capabilities.services.strategies.api;

import org.eclipse.sirius.web.application.capability.services.CapabilityVote;

/**
 * Votes from the permissions that the current user's roles grant on a resource.
 */
public interface IRoleBasedCapabilityVoterStrategy {

    CapabilityVote vote(String type, String identifier, String capability);

}
