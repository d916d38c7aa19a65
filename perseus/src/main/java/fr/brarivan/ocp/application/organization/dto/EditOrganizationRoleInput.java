/*
 * Mutation input for changing a member's role: organization name, member username, new role name
 * and request id.
 */
package fr.brarivan.ocp.application.organization.dto;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

public record EditOrganizationRoleInput(
        @NotNull UUID id,
        @NotNull String organizationName,
        @NotNull String username,
        @NotNull String newRole
) implements IInput {}
