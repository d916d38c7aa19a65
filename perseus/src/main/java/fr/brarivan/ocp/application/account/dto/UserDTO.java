/*
 * Minimal view of an account exposing only its identifier and username, without roles or
 * timestamps.
 */
package fr.brarivan.ocp.application.account.dto;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

public record UserDTO(
        @NotNull UUID id,
        @NotNull String username
) {
}
