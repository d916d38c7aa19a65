package fr.brarivan.ocp.application.capabilities.services.strategies.api;

import org.eclipse.sirius.web.application.capability.services.CapabilityVote;

/**
 * Votes from the project permissions that the current user holds on a project.
 */
public interface IProjectPermissionCapabilityVoterStrategy {

    CapabilityVote vote(String type, String identifier, String capability);

}
