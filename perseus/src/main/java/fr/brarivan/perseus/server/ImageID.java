/*
 * Serializable composite key of a model number and an image hash: equals and hashCode compare both
 * parts, and toString joins them with a slash.
 */
package fr.brarivan.perseus.server;

import java.io.Serializable;
import java.util.Objects;

/**
 * Composite key of an image of a model (table images): the model's uid and the image's hash.
 */
public class ImageID implements Serializable {

	private static final long serialVersionUID = 1L;
	private final long model;
	private final String hash;

	public ImageID(long model, String hash) {
		this.model = model;
		// A null hash fails here, so every key has one.
		this.hash = Objects.requireNonNull(hash);
	}

	public long getModel() {
		return model;
	}

	public String getHash() {
		return hash;
	}

	@Override
	public int hashCode() {
		return Objects.hash(model, hash);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		ImageID other = (ImageID) obj;
		// Model 7 with hash "a1" equals another 7/"a1" key but not 8/"a1"; the long is boxed for
		// Objects.equals.
		return Objects.equals(model, other.model) && Objects.equals(hash, other.hash);
	}

	@Override
	public String toString() {
		return model + "/" + hash;
	}

}
