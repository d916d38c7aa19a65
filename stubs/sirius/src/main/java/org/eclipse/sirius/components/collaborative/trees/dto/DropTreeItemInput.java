// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.collaborative.trees.dto;

import java.util.UUID;

import org.eclipse.sirius.components.core.api.IRepresentationInput;

/**
 * Asks to drop tree items on another one.
 */
public record DropTreeItemInput(UUID id, String editingContextId, String representationId) implements IRepresentationInput {
}
