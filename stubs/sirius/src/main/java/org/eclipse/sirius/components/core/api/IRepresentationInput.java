// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.core.api;

/**
 * An input aimed at one representation of an editing context.
 */
public interface IRepresentationInput extends IInput {

    String representationId();
}
