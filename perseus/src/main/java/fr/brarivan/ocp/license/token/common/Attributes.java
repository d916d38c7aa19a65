/*
 * Holds a token's key/value attributes as a single list, which the getter returns as stored.
 */
package fr.brarivan.ocp.license.token.common;

import java.util.List;
import java.util.Objects;

/**
 * The contract's attributes.
 */
public class Attributes {
	private List<Attribute> attributes;

	public Attributes() {
		// For serialization purposes

	}

	public Attributes(List<Attribute> attributes) {
		// Rejects a null list; the no-argument constructor leaves it null.
		this.attributes = Objects.requireNonNull(attributes);
	}

	public List<Attribute> getAttributes() {
		return attributes;
	}
}
