package fr.brarivan.ocp.application.activity.dto;

import fr.brarivan.ocp.application.account.dto.AccountDTO;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

/**
 * Activity entry recording that an account was created, holding the entry id, the created account
 * and its creation instant.
 */
public record AccountCreationActivityEntryDTO(
        @NotNull UUID id,
        @NotNull AccountDTO account,
        @NotNull Instant createdOn
) implements IActivityEntryDTO {
}
