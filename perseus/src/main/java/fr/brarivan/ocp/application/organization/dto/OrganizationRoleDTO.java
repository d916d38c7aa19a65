/*
 * A role a member can hold, identified only by its name.
 */
package fr.brarivan.ocp.application.organization.dto;

import jakarta.validation.constraints.NotNull;

public record OrganizationRoleDTO(@NotNull String name) {
}
