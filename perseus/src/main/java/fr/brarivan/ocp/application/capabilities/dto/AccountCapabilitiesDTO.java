/*
 * Immutable record holding one username, with its accessor also marked @NotNull.
 */
package fr.brarivan.ocp.application.capabilities.dto;

import jakarta.validation.constraints.NotNull;

public record AccountCapabilitiesDTO(@NotNull String username) {

	@NotNull
	public String username() {
		return this.username;
	}

}
