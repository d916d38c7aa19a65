// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.collaborative.trees.dto;

import java.util.List;

/**
 * The tree items to expand to reveal a selection, and how deep they go.
 */
public record TreePath(List<String> treeItemIdsToExpand, int maxDepth) {
}
