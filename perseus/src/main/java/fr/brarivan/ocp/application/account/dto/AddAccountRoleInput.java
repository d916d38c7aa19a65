package fr.brarivan.ocp.application.account.dto;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

/**
 * Input used to add a role to an account.
 */
public record AddAccountRoleInput(
        @NotNull UUID id,
        @NotNull String username,
        @NotNull String role, // TODO: Use global ID?
        @NotNull UUID licenseId // TODO: Use global ID?
) implements IInput {
}
