package fr.brarivan.ocp.application.token.dto;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

/**
 * A token of a license held by an account.
 */
public record TokenDTO(
        @NotNull UUID id,
        @NotNull UUID licenseId,
        @NotNull String title,
        @NotNull String description,
        @NotNull Instant startDate,
        @NotNull Instant endDate
) {
}
