// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.collaborative.trees.api;

import org.eclipse.sirius.components.collaborative.trees.dto.DropTreeItemInput;
import org.eclipse.sirius.components.core.api.IEditingContext;
import org.eclipse.sirius.components.representations.IStatus;
import org.eclipse.sirius.components.trees.Tree;

/**
 * Handles drops in the trees it can handle.
 */
public interface IDropTreeItemHandler {

    boolean canHandle(IEditingContext editingContext, Tree tree);

    IStatus handle(IEditingContext editingContext, Tree tree, DropTreeItemInput input);
}
