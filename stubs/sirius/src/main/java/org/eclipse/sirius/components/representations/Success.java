// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.representations;

/**
 * An action on a representation that succeeded.
 */
public record Success() implements IStatus {
}
