// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.application.capability.services;

/**
 * The answer of a voter about a capability.
 */
public enum CapabilityVote {
    GRANTED, DENIED, ABSTAIN
}
