// Stand-in: a plain evaluation of a tree description, written from this project's calls; no renderer is rebuilt here.
package org.eclipse.sirius.components.trees.renderer;

import java.util.List;

import org.eclipse.sirius.components.core.api.IEditingContext;
import org.eclipse.sirius.components.representations.VariableManager;
import org.eclipse.sirius.components.trees.description.TreeDescription;

/**
 * Evaluates a tree description in an editing context: its elements are the roots, and the children provider of each
 * item (which reads the "expanded" variable, the ids of the items the client expanded) gives the items below it.
 */
public final class TreeRenderer {

    /** The name of the variable holding the ids of the expanded items. */
    public static final String EXPANDED = "expanded";

    private TreeRenderer() {
    }

    /** A tree: its id, its description's id and its root items. */
    public record TreeView(String id, String descriptionId, List<TreeItem> children) {
    }

    /** An item of a tree. */
    public record TreeItem(String id, String label, String kind, boolean hasChildren, boolean expanded, List<TreeItem> children) {
    }

    public static TreeView render(TreeDescription description, IEditingContext editingContext, String treeId, List<String> expanded) {
        VariableManager variableManager = new VariableManager();
        variableManager.put(IEditingContext.EDITING_CONTEXT, editingContext);
        variableManager.put(EXPANDED, expanded);
        var roots = description.elementsProvider().apply(variableManager).stream().map(element -> item(description, variableManager, element, expanded)).toList();
        return new TreeView(treeId, description.getId(), roots);
    }

    private static TreeItem item(TreeDescription description, VariableManager parent, Object self, List<String> expanded) {
        VariableManager variableManager = parent.createChild();
        variableManager.put(VariableManager.SELF, self);
        String id = description.treeItemIdProvider().apply(variableManager);
        var children = description.childrenProvider().apply(variableManager).stream().map(child -> item(description, variableManager, child, expanded)).toList();
        return new TreeItem(id, String.valueOf(description.labelProvider().apply(variableManager)), description.kindProvider().apply(variableManager),
                description.hasChildrenProvider().test(variableManager), expanded.contains(id), children);
    }
}
