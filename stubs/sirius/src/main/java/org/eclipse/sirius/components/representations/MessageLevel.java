// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.representations;

/**
 * The level of a {@link Message}.
 */
public enum MessageLevel {
    WARNING, ERROR
}
