/*
 * Immutable view of an account, carrying its identity, login name, enabled flag, timestamps and
 * the roles it holds with their tokens.
 */
package fr.brarivan.ocp.application.account.dto;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

public record AccountDTO(
        @NotNull UUID id,
        @NotNull String name,
        @NotNull String username,
        @NotNull List<AccountRoleDTO> roles,
        @NotNull boolean enabled,
        @NotNull Instant createdOn,
        @NotNull Instant lastModifiedOn
) {
}
