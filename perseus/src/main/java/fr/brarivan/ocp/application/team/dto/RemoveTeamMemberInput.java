/*
 * Immutable input naming a team, by teamId, and an account, by username, whose membership in that
 * team is to be removed; id identifies the request.
 */
package fr.brarivan.ocp.application.team.dto;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

/**
 * Input used to remove membership.
 */
public record RemoveTeamMemberInput(@NotNull UUID id, @NotNull UUID teamId, @NotNull String username) implements IInput {

    @Override
    @NotNull
    public UUID id() {
        return id;
    }

    public @NotNull UUID teamId() {
        return teamId;
    }

    public @NotNull String username() {
        return username;
    }

}
