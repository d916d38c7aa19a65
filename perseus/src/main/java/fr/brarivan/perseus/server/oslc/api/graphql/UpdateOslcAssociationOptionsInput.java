/*
 * Immutable input that sets three boolean options on the OSLC association with the given id,
 * together with the request id.
 */
package fr.brarivan.perseus.server.oslc.api.graphql;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

public record UpdateOslcAssociationOptionsInput(UUID id, UUID associationId, boolean creationDialogs,
		boolean selectionDialogs, boolean multipleCreation) implements IInput {
	public UpdateOslcAssociationOptionsInput(UUID id, UUID associationId, boolean creationDialogs,
			boolean selectionDialogs, boolean multipleCreation) {
		this.id = Objects.requireNonNull(id);
		this.associationId = Objects.requireNonNull(associationId);
		// The flags are primitives and so cannot be null; only the two ids are checked.
		this.creationDialogs = creationDialogs;
		this.selectionDialogs = selectionDialogs;
		this.multipleCreation = multipleCreation;
	}
}
