/*
 * Immutable pair of default preview height and width strings; the constructor rejects null for
 * either value.
 */
package fr.brarivan.perseus.server.oslc.config;

import java.util.Objects;

public record OslcPreviewProperties(String defaultHeight, String defaultWidth) {

	public OslcPreviewProperties(String defaultHeight, String defaultWidth) {
		this.defaultHeight = Objects.requireNonNull(defaultHeight);
		this.defaultWidth = Objects.requireNonNull(defaultWidth);
	}

}
