/*
 * Immutable payload returned after a team is created, pairing the request id with the new team's
 * DTO so the caller gets its data back.
 */
package fr.brarivan.ocp.application.team.dto;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

/**
 * Payload sent when the team has been created.
 */
public record CreateTeamSuccessPayload(@NotNull UUID id, @NotNull TeamDTO team) implements IPayload {

    public @NotNull UUID id() {
        return id;
    }

    public @NotNull TeamDTO team() {
        return team;
    }
}
