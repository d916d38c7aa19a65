/*
 * Input reporting a deleted baseline by id, not by its contents.
 */
package fr.brarivan.perseus.server.app.services.versioning;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

public record BaselineDeletedInput(UUID id, UUID branchId, UUID baselineId) implements IInput {

	/**
	 * Fails fast with NullPointerException on any null id.
	 */
	public BaselineDeletedInput {
		Objects.requireNonNull(id);
		Objects.requireNonNull(branchId);
		Objects.requireNonNull(baselineId);
	}
}
