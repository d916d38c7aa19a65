// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.collaborative.trees.dto;

import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

/**
 * The tree path asked by a {@link TreePathInput}.
 */
public record TreePathSuccessPayload(UUID id, TreePath treePath) implements IPayload {
}
