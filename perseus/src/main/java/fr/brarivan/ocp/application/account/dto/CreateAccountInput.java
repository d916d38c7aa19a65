package fr.brarivan.ocp.application.account.dto;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

/**
 * Input used to create a password based account.
 */
public record CreateAccountInput(@NotNull UUID id, @NotNull String username, @NotNull String password, @NotNull String passwordConfirmation) implements IInput {
}
