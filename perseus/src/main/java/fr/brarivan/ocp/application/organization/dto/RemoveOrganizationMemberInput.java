/*
 * Mutation input removing the user with the given username from the named organization, tagged by
 * request id.
 */
package fr.brarivan.ocp.application.organization.dto;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

public record RemoveOrganizationMemberInput(
    @NotNull UUID id,
    @NotNull String organizationName,
    @NotNull String username
) implements IInput {}
