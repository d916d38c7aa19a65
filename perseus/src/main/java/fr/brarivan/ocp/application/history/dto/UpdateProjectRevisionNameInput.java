/*
 * Asks to rename one revision; unlike both ids, newName carries no non-null constraint.
 */
package fr.brarivan.ocp.application.history.dto;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

public record UpdateProjectRevisionNameInput(@NotNull UUID id, @NotNull UUID projectRevisionId,
                                             String newName) implements IInput {
}
