// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.representations;

/**
 * Describes how to build a kind of representation.
 */
public interface IRepresentationDescription {

    String getId();
}
