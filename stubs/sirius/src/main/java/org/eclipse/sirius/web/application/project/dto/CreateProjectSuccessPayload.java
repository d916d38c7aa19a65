// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.application.project.dto;

import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

/**
 * The payload of a project creation.
 */
public record CreateProjectSuccessPayload(UUID id, ProjectDTO project) implements IPayload {
}
