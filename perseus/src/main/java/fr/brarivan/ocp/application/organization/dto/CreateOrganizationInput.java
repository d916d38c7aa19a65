/*
 * Mutation input for creating an organization, carrying a request id and the new name.
 */
package fr.brarivan.ocp.application.organization.dto;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

public record CreateOrganizationInput(
        @NotNull UUID id,
        @NotNull String    name
) implements IInput {}
