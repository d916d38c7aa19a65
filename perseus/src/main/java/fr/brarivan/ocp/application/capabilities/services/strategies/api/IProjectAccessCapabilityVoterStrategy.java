package fr.brarivan.ocp.application.capabilities.services.strategies.api;

import org.eclipse.sirius.web.application.capability.services.CapabilityVote;

/**
 * Votes from the access that the current user has to a project.
 */
public interface IProjectAccessCapabilityVoterStrategy {

    CapabilityVote vote(String type, String identifier, String capability);

}
