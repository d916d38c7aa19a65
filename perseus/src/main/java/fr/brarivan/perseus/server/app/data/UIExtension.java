/*
 * Immutable record of a UI extension's id, location, label and content; the constructor rejects
 * null in each of the four components.
 */
package fr.brarivan.perseus.server.app.data;

import java.util.Objects;

public record UIExtension(String id, String location, String label, String content) {
	public UIExtension(String id, String location, String label, String content) {
		this.id = Objects.requireNonNull(id);
		this.location = Objects.requireNonNull(location);
		this.label = Objects.requireNonNull(label);
		this.content = Objects.requireNonNull(content);
	}
}
