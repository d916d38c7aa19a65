/*
 * Wraps a list of project revision DTOs in a Sirius payload with its own id.
 */
package fr.brarivan.ocp.application.history.dto;

import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

public record ProjectRevisionsPayload(@NotNull UUID id, @NotNull List<ProjectRevisionDTO> projectRevisions) implements IPayload {
}
