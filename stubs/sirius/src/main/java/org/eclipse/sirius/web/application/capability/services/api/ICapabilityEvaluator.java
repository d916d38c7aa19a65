// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.application.capability.services.api;

/**
 * Tells whether the current user has a capability on an object, given by its type and identifier.
 */
public interface ICapabilityEvaluator {

    boolean hasCapability(String type, String identifier, String capability);
}
