package fr.brarivan.ocp.application.activity.dto;

import fr.brarivan.ocp.application.account.dto.AccountDTO;
import fr.brarivan.ocp.application.account.dto.UserDTO;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

/**
 * Activity entry recording a password reset on an account, along with the user who performed it
 * and the instant of the change.
 */
public record AccountPasswordResetActivityEntryDTO(
        @NotNull UUID id,
        @NotNull AccountDTO account,
        @NotNull UserDTO modifiedBy,
        @NotNull Instant modifiedOn
) implements IActivityEntryDTO {
}
