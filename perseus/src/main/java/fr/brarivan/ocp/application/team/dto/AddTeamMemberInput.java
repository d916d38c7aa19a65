/*
 * Immutable input naming the team, by teamId, and the account, by username, to make a member of
 * it; id identifies the request itself.
 */
package fr.brarivan.ocp.application.team.dto;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

/**
 * Input used to declare a membership.
 */
public record AddTeamMemberInput(@NotNull UUID id, @NotNull UUID teamId, @NotNull String username) implements IInput {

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
