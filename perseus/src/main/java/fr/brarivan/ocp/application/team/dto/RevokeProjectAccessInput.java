/*
 * Immutable input asking to remove the team's access to a project; unlike the other fields,
 * projectId has no @NotNull and uses the accessor the record generates.
 */
package fr.brarivan.ocp.application.team.dto;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

public record RevokeProjectAccessInput(@NotNull UUID id, @NotNull UUID teamId, String projectId) implements IInput {

    @Override
    @NotNull
    public UUID id() {
        return id;
    }

    public @NotNull UUID teamId() {
        return teamId;
    }
}
