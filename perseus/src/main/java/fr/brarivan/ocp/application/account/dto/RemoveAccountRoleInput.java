/*
 * Request input naming the account, by id and username, and the role name to remove from it.
 */
package fr.brarivan.ocp.application.account.dto;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

public record RemoveAccountRoleInput(
        @NotNull UUID id, @NotNull String username, @NotNull String role
) implements IInput {
}
