/*
 * Read-only view of one team access rule: the rule's own id, the project it covers as a string id,
 * and the role's DTO.
 */
package fr.brarivan.ocp.application.team.dto;

import fr.brarivan.ocp.application.projectrole.dto.ProjectRoleDTO;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

public record ProjectAccessRuleDTO(@NotNull UUID id, @NotNull String projectId, @NotNull ProjectRoleDTO projectRole) {

    public @NotNull UUID id() {
        return this.id;
    }

    public @NotNull String projectId() {
        return this.projectId;
    }

    /**
     * Holds the full role DTO, not just its id, so readers get the role name without another
     * lookup.
     */
    public @NotNull ProjectRoleDTO projectRole() {
        return this.projectRole;
    }

}
