package fr.brarivan.ocp.application.license.dto;

import fr.brarivan.ocp.application.account.dto.AccountDTO;
import fr.brarivan.ocp.application.role.dto.RoleDTO;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

/**
 * @param startDate first date at which tokens are valid.
 * @param endDate last date at which tokens are valid.
 */
public record LicenseTokenEntryDTO(
		@NotNull UUID id,
		@NotNull String title,
		@NotNull String description,
		@NotNull RoleDTO role,
		int totalTokenCount,
		int unassignedTokenCount,
		@NotNull List<AccountDTO> assignedTo,
		@NotNull Instant startDate,
		@NotNull Instant endDate,
		@NotNull Instant createdOn,
		@NotNull Instant lastModifiedOn
) {
}
