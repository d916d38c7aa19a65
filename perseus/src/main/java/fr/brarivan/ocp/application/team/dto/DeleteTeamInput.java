/*
 * Immutable input asking for the team with teamId to be deleted; id is the request's own
 * identifier, echoed back in the payload.
 */
package fr.brarivan.ocp.application.team.dto;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

/**
 * Input used to delete a team.
 */
public record DeleteTeamInput(@NotNull UUID id, @NotNull UUID teamId) implements IInput {

    @Override
    @NotNull
    public UUID id() {
        return id;
    }

    public @NotNull UUID teamId() {
        return teamId;
    }
}
