/*
 * Names a project by its string id in a Sirius input about revision events.
 */
package fr.brarivan.ocp.application.history.dto;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

public record ProjectRevisionEventInput(@NotNull UUID id, @NotNull String projectId) implements IInput {
}
