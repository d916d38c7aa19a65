/*
 * Carries a Sirius input asking to delete the revision identified by projectRevisionId.
 */
package fr.brarivan.ocp.application.history.dto;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

public record DeleteProjectRevisionInput(@NotNull UUID id, @NotNull UUID projectRevisionId) implements IInput {
}
