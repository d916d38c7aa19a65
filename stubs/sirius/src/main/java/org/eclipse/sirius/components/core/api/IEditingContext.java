// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.core.api;

/**
 * The context in which the objects of a project are edited.
 */
public interface IEditingContext {

    /** The name of the variable holding the editing context. */
    String EDITING_CONTEXT = "editingContext";

    String getId();
}
