package fr.brarivan.perseus.server.services.api;

import java.text.MessageFormat;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

/**
 * The payload sent to the subscribers when a baseline has been deleted.
 * 
 * @param id         The identifier of the payload.
 * @param baselineId The identifier of the deleted baseline.
 */
public record BaselineDeletedEventPayload(UUID id, UUID baselineId) implements IPayload {
	/**
	 * Constructor.
	 * 
	 * @param id         the identifier of the payload
	 * @param baselineId the identifier of the deleted baseline
	 */
	public BaselineDeletedEventPayload(UUID id, UUID baselineId) {
		// Null arguments are rejected at construction.
		this.id = Objects.requireNonNull(id);
		this.baselineId = Objects.requireNonNull(baselineId);
	}

	@Override
	public String toString() {
		// Quoted braces print as literals, giving for example "BaselineDeletedEventPayload {id: X,
		// baselineId: Y}".
		String pattern = "{0} '{'id: {1}, baselineId: {2}'}'"; //$NON-NLS-1$
		return MessageFormat.format(pattern, this.getClass().getSimpleName(), this.id, this.baselineId);
	}
}
