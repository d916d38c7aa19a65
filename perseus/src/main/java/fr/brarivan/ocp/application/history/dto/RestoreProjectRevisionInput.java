/*
 * Carries a Sirius input asking to restore the revision identified by projectRevisionId.
 */
package fr.brarivan.ocp.application.history.dto;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

public record RestoreProjectRevisionInput(@NotNull UUID id, @NotNull UUID projectRevisionId) implements IInput {
}
