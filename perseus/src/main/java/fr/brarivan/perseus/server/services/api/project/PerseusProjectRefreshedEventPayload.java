/*
 * Pairs a refresh event's UUID with a project summary as an IPayload whose text form shows only
 * the id and the summary's uid.
 */
package fr.brarivan.perseus.server.services.api.project;

import java.text.MessageFormat;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

public record PerseusProjectRefreshedEventPayload(UUID id, ProjectSummary summary) implements IPayload {

	/**
	 * A null id or summary throws NullPointerException here, so no instance ever holds either as
	 * null.
	 */
	public PerseusProjectRefreshedEventPayload {
		Objects.requireNonNull(id);
		Objects.requireNonNull(summary);
	}

	public String toString() {
		// Quoted braces print literally, e.g. "Name {id: x, object: {id: y}}".
		String pattern = "{0} '{'id: {1}, object: '{'id: {2}'}}'";
		return MessageFormat.format(pattern, getClass().getSimpleName(), id, summary.getUid());
	}
}
