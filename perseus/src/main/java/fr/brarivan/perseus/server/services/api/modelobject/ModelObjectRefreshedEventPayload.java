/*
 * Event payload pairing a UUID with a refreshed ModelObjectSummary, where neither component may be
 * null.
 */
package fr.brarivan.perseus.server.services.api.modelobject;

import java.text.MessageFormat;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

public record ModelObjectRefreshedEventPayload(UUID id, ModelObjectSummary summary) implements IPayload {

	public ModelObjectRefreshedEventPayload {
		Objects.requireNonNull(id);
		Objects.requireNonNull(summary);
	}

	public String toString() {
		// Quoted braces are literal in MessageFormat, giving for example {id: <id>, object: {id:
		// <uid>, name: <name>}} after the class name.
		String pattern = "{0} '{'id: {1}, object: '{'id: {2}, name: {3}'}}'";
		return MessageFormat.format(pattern, getClass().getSimpleName(), id, summary.getUid(), summary.getName());
	}
}
