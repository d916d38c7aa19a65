/*
 * Immutable input naming a newly created baseline and its branch, matched by the baseline-created
 * handler.
 */
package fr.brarivan.perseus.server.app.services.versioning;

import fr.brarivan.perseus.server.services.api.dto.versioning.BaselineDTO;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

public record BaselineCreatedInput(UUID id, UUID branchId, BaselineDTO baseline) implements IInput {

	/**
	 * Rejects a null component with a NullPointerException when the record is built.
	 */
	public BaselineCreatedInput {
		Objects.requireNonNull(id);
		Objects.requireNonNull(branchId);
		Objects.requireNonNull(baseline);
	}
}
