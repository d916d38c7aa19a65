package fr.brarivan.ocp.application.activity.dto;

import fr.brarivan.ocp.application.account.dto.AccountDTO;
import fr.brarivan.ocp.application.account.dto.UserDTO;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

/**
 * Activity entry recording an account being enabled or disabled: enabled holds the resulting
 * state, alongside who made the change and when.
 */
public record AccountEnablementActivityEntryDTO(
        @NotNull UUID id,
        @NotNull AccountDTO account,
        @NotNull boolean enabled,
        @NotNull UserDTO modifiedBy,
        @NotNull Instant modifiedOn
) implements IActivityEntryDTO {
}
