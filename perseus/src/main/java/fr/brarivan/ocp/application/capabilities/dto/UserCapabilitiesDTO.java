/*
 * Immutable record holding one username, whose accessor is also marked @NotNull.
 */
package fr.brarivan.ocp.application.capabilities.dto;

import jakarta.validation.constraints.NotNull;

public record UserCapabilitiesDTO(@NotNull String username) {

	@NotNull
	public String username() {
		return this.username;
	}

}
