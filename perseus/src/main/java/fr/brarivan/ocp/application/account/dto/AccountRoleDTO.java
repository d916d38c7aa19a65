/*
 * Pairs one role name with the tokens an account holds under that role.
 */
package fr.brarivan.ocp.application.account.dto;

import fr.brarivan.ocp.application.token.dto.TokenDTO;

import jakarta.validation.constraints.NotNull;

import java.util.List;

public record AccountRoleDTO(
        @NotNull String name,
        @NotNull List<TokenDTO> tokens
) {
}
