/*
 * Immutable input asking for a new team with the given name; id identifies the request and is
 * echoed in the resulting payload.
 */
package fr.brarivan.ocp.application.team.dto;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

/**
 * Input used to create a new team.
 */
public record CreateTeamInput(@NotNull UUID id, @NotNull String name) implements IInput {

    @Override
    @NotNull
    public UUID id() {
        return id;
    }

    public @NotNull String name() {
        return name;
    }

}
