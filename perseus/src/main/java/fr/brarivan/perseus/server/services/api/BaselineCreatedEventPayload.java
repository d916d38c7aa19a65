package fr.brarivan.perseus.server.services.api;

import fr.brarivan.perseus.server.services.api.dto.versioning.BaselineDTO;

import java.text.MessageFormat;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

/**
 * The payload sent to the subscribers when a new baseline has been created.
 * 
 * @param id       The identifier of the payload.
 * @param baseline The created baseline.
 */
public record BaselineCreatedEventPayload(UUID id, BaselineDTO baseline) implements IPayload {
	/**
	 * Constructor.
	 * 
	 * @param id       the identifier of the payload
	 * @param baseline the created baseline
	 */
	public BaselineCreatedEventPayload(UUID id, BaselineDTO baseline) {
		// A null id or baseline fails here with a NullPointerException, so toString can rely on
		// both.
		this.id = Objects.requireNonNull(id);
		this.baseline = Objects.requireNonNull(baseline);
	}

	/**
	 * Returns the string representation of that payload.
	 */
	@Override
	public String toString() {
		// MessageFormat treats single quotes as escapes, so '{' and '}' print literal braces.
		// Example output: "BaselineCreatedEventPayload {id: X, baseline: {id: Y}}".
		String pattern = "{0} '{'id: {1}, baseline: '{'id: {2}'}}'"; //$NON-NLS-1$
		return MessageFormat.format(pattern, this.getClass().getSimpleName(), this.id, this.baseline.getId());
	}
}
