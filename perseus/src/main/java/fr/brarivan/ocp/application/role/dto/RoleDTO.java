package fr.brarivan.ocp.application.role.dto;

import jakarta.validation.constraints.NotNull;

/**
 * The data representation of a role.
 */
public record RoleDTO(@NotNull String name) {
}
