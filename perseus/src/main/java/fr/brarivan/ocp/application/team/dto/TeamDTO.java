/*
 * Exposes a team to clients with its id, name and project access rules. The owner is typed as
 * `Object` because `TeamMapper` fills it with either a user DTO or an organization DTO.
 */
package fr.brarivan.ocp.application.team.dto;

import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.UUID;

public record TeamDTO(
        @NotNull UUID id,
        @NotNull String name,
        @NotNull List<ProjectAccessRuleDTO> accessRules,
        @NotNull Object owner) {
}
