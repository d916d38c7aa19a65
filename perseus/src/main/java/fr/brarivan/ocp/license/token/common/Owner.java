package fr.brarivan.ocp.license.token.common;

import java.util.Objects;

/**
 * The owner of the license.
 */
public class Owner {
	/**
	 * The full name of the entity (company or other) that appears in the license
	 * token.
	 */
	private String name;

	/**
	 * The e-mail address of that entity.
	 */
	private String email;

	public Owner() {
		// For serialization purposes
	}

	/**
	 * Both fields are required; a null name or email fails fast with a NullPointerException rather
	 * than producing a half-built owner.
	 */
	public Owner(String name, String email) {
		this.name = Objects.requireNonNull(name);
		this.email = Objects.requireNonNull(email);
	}

	public String getName() {
		return name;
	}

	public String getEmail() {
		return email;
	}

}
