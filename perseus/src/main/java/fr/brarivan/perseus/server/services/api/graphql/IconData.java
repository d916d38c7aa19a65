/*
 * Icon bytes with MIME type and pixel size; type and bytes must be non-null, while the dimensions
 * are unchecked.
 */
package fr.brarivan.perseus.server.services.api.graphql;

import java.util.Objects;

public record IconData(String mimeType, byte[] data, int width, int height) {

	public IconData(String mimeType, byte[] data, int width, int height) {
		this.mimeType = Objects.requireNonNull(mimeType);
		this.data = Objects.requireNonNull(data);
		this.width = width;
		this.height = height;
	}
	
}
