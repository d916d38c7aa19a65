// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.representations;

/**
 * A message given back to the user after an action.
 */
public record Message(String body, MessageLevel level) {
}
