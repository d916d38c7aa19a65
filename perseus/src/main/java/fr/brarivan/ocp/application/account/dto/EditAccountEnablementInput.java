package fr.brarivan.ocp.application.account.dto;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

/**
 * Input used to enable or disable the account with the given username.
 */
public record EditAccountEnablementInput(@NotNull UUID id, @NotNull String username, boolean enabled) implements IInput {
}
