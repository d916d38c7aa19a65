/*
 * Mutation input inviting several users, given by username, into the named organization in one
 * request.
 */
package fr.brarivan.ocp.application.organization.dto;

import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

public record InviteOrganizationMembersInput(
        @NotNull UUID id,
        @NotNull String organizationName,
        @NotNull List<String> usernames) implements IInput {
}
