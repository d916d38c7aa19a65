/*
 * Read model of one user's membership in one organization, with the role as a plain string and
 * creation and last-modification instants.
 */
package fr.brarivan.ocp.application.organization.dto;

import fr.brarivan.ocp.application.account.dto.UserDTO;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

public record OrganizationMembershipDTO(
        @NotNull UUID id,
        @NotNull UserDTO user,
        @NotNull OrganizationDTO organization,
        @NotNull String role,
        @NotNull Instant createdOn,
        @NotNull Instant lastModifiedOn)
{ }
