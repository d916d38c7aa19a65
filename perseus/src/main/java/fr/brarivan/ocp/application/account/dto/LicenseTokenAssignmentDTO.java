package fr.brarivan.ocp.application.account.dto;

import fr.brarivan.ocp.application.role.dto.RoleDTO;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

/**
 * Assignment of a license token.
 *
 * @param id Identifier of the token.
 * @param licenseId Unique licenseId for the token.
 * @param licenseTitle Name for the user license/token.
 * @param role The role assigned to the token.
 * @param endDate Expiration date of the token.
 */
public record LicenseTokenAssignmentDTO(
        @NotNull UUID id,
        @NotNull UUID licenseId,
        @NotNull String licenseTitle,
        @NotNull RoleDTO role,
        @NotNull Instant endDate
) {
}
