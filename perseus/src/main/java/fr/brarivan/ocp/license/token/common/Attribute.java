package fr.brarivan.ocp.license.token.common;

import java.util.Objects;

/**
 * Contract's attribute with key/value fields.
 */
public class Attribute {

	/**
	 * The key of the attribute.
	 */
	private String key;

	/**
	 * The value for the specified key.
	 */
	private String value;

	public Attribute() {
		// For serialization purposes
	}

	/**
	 * Key and value are both mandatory; an empty string passes, only null is rejected.
	 */
	public Attribute(String key, String value) {
		this.key = Objects.requireNonNull(key);
		this.value = Objects.requireNonNull(value);
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
