// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.collaborative.trees.dto;

import java.util.List;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IRepresentationInput;

/**
 * Asks for the path of tree items leading to the selected objects.
 */
public record TreePathInput(UUID id, String editingContextId, String representationId, List<String> selectionEntryIds) implements IRepresentationInput {
}
