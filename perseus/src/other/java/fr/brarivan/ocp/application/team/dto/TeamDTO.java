/*
 * Read-only view of a team, carrying its id, its name and its project access rules, each already
 * resolved to a role DTO.
 */
package fr.brarivan.ocp.application.team.dto;

import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.UUID;

public record TeamDTO(@NotNull UUID id, @NotNull String name, @NotNull List<ProjectAccessRuleDTO> accessRules) {

    public @NotNull UUID id() {
        return this.id;
    }

    public @NotNull String name() {
        return this.name;
    }

    public @NotNull List<ProjectAccessRuleDTO> accessRules() {
        return this.accessRules;
    }

}
