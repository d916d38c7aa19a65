package fr.brarivan.ocp.application.organization.dto;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

/**
 * Represents the organization.
 */
public record OrganizationDTO(
        @NotNull UUID id,
        @NotNull String name
) { }
