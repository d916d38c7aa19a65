// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.application.capability.services.api;

import org.eclipse.sirius.web.application.capability.services.CapabilityVote;

/**
 * Votes on whether the current user has a capability on an object, given by its type and identifier.
 */
public interface ICapabilityVoter {

    CapabilityVote vote(String type, String identifier, String capability);
}
