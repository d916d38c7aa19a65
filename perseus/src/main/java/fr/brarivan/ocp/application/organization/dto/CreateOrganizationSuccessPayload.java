/*
 * Success payload for organization creation, echoing the request id and returning the created
 * organization.
 */
package fr.brarivan.ocp.application.organization.dto;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

public record CreateOrganizationSuccessPayload(
        @NotNull UUID id,
        @NotNull OrganizationDTO organization
) implements IPayload {}
