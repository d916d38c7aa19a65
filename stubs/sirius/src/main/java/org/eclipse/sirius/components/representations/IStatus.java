// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.representations;

/**
 * The outcome of an action on a representation.
 */
public sealed interface IStatus permits Success, Failure {
}
