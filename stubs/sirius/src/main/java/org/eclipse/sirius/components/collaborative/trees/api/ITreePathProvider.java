// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.collaborative.trees.api;

import org.eclipse.sirius.components.collaborative.trees.dto.TreePathInput;
import org.eclipse.sirius.components.collaborative.trees.dto.TreePathSuccessPayload;
import org.eclipse.sirius.components.core.api.IEditingContext;
import org.eclipse.sirius.components.trees.Tree;

/**
 * Gives the tree path of a selection in the trees it can handle.
 */
public interface ITreePathProvider {

    boolean canHandle(Tree tree);

    TreePathSuccessPayload handle(IEditingContext editingContext, Tree tree, TreePathInput input);
}
