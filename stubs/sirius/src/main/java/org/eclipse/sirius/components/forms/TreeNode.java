// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.forms;

/**
 * A node of a tree widget.
 */
public record TreeNode(String id, String parentId, String label, String kind) {

    public String getId() {
        return this.id;
    }
}
