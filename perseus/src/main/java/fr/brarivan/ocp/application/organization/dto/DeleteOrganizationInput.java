/*
 * Mutation input naming the organization to delete; OrganizationProjectCleaner checks for this
 * type as the cause.
 */
package fr.brarivan.ocp.application.organization.dto;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

public record DeleteOrganizationInput(
        @NotNull UUID id,
        @NotNull String organizationName
) implements IInput { }
