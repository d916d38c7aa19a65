/*
 * Mutation input for changing a project's privacy: a request id required by IInput, the target
 * project id as a string, and the new isPrivate flag.
 */
package fr.brarivan.ocp.application.projectvisibility.dto;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

public record EditProjectVisibilityInput(@NotNull UUID id, @NotNull String projectId, @NotNull boolean isPrivate) implements IInput {

	@Override
	public @NotNull UUID id() {
		return this.id;
	}

	@Override
	public @NotNull String projectId() {
		return this.projectId;
	}

	@Override
	public @NotNull boolean isPrivate() {
		return this.isPrivate;
	}
}
