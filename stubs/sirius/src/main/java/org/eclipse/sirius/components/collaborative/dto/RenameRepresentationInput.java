// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.collaborative.dto;

import java.util.UUID;

import org.eclipse.sirius.components.core.api.IRepresentationInput;

/**
 * Asks to rename a representation.
 */
public record RenameRepresentationInput(UUID id, String editingContextId, String representationId, String newLabel) implements IRepresentationInput {
}
