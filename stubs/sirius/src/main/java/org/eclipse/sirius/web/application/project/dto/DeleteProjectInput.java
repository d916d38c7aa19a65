// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.application.project.dto;

import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

/**
 * Asks to delete a project.
 */
public record DeleteProjectInput(UUID id, String projectId) implements IInput {
}
