/*
 * Carries a project role's id and name to clients; accessors only add @NotNull.
 */
package fr.brarivan.ocp.application.projectrole.dto;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

public record ProjectRoleDTO(@NotNull UUID id, @NotNull String name) {

	@Override
	public @NotNull UUID id() {
		return id;
	}

	@Override
	public @NotNull String name() {
		return name;
	}
}
