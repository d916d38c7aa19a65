// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.representations;

/**
 * A representation of an editing context: a tree, a form, a summary...
 */
public interface IRepresentation {

    String getId();

    String getTargetObjectId();

    String getDescriptionId();

    String getKind();
}
