/*
 * Immutable input granting the team with teamId access to the project projectId, under the project
 * role with projectRoleId; id identifies the request.
 */
package fr.brarivan.ocp.application.team.dto;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

public record GrantProjectAccessInput(@NotNull UUID id, @NotNull UUID teamId, @NotNull String projectId, @NotNull UUID projectRoleId) implements IInput {

    @Override
    @NotNull
    public UUID id() {
        return id;
    }

    public @NotNull UUID teamId() {
        return teamId;
    }

    /**
     * Unlike the team and role ids, the project is identified by a string rather than a UUID.
     */
    public @NotNull String projectId() {
        return projectId;
    }

    public @NotNull UUID projectRoleId() {
        return projectRoleId;
    }

}
