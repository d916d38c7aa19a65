/*
 * Immutable default preview height and width, kept as strings; construction throws
 * NullPointerException if either value is null.
 */
package fr.brarivan.perseus.server.oslc.configuration;

import java.util.Objects;

public record OslcPreviewProperties(String defaultHeight, String defaultWidth) {
	
	public OslcPreviewProperties(String defaultHeight, String defaultWidth) {
		this.defaultHeight = Objects.requireNonNull(defaultHeight);
		this.defaultWidth = Objects.requireNonNull(defaultWidth);
	}
}
