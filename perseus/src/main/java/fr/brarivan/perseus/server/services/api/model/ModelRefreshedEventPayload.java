/*
 * Carries a refreshed model summary together with the event id; the compact constructor rejects a
 * null for either.
 */
package fr.brarivan.perseus.server.services.api.model;

import java.text.MessageFormat;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

/**
 * Payload of the modelRefreshed subscription's responses.
 */
public record ModelRefreshedEventPayload(UUID id, ModelSummary summary) implements IPayload {
	
	public ModelRefreshedEventPayload {
		Objects.requireNonNull(id);
		Objects.requireNonNull(summary);
	}

	@Override
	public String toString() {
		// Quoted braces are literal in MessageFormat, so this yields e.g.
		// ModelRefreshedEventPayload {id: <uuid>, object: {id: 12, name: Foo}}.
		String pattern = "{0} '{'id: {1}, object: '{'id: {2}, name: {3}'}}'";
		return MessageFormat.format(pattern, this.getClass().getSimpleName(), id, summary.getUid(), summary.getName());
	}
	
}
