/*
 * Carries a team creation request: the request id required by `IInput`, the owner identifier and
 * the team name, all annotated as non-null.
 */
package fr.brarivan.ocp.application.team.dto;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

public record CreateTeamInput(@NotNull UUID id, @NotNull String ownerId, @NotNull String name) implements IInput {

	@Override
	public @NotNull UUID id() {
		return id;
	}

	public @NotNull String ownerId() {
		return ownerId;
	}

	public @NotNull String name() {
		return name;
	}
}
