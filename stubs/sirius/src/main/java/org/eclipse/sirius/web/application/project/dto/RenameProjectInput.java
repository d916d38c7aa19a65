// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.application.project.dto;

import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

/**
 * Asks to rename a project.
 */
public record RenameProjectInput(UUID id, String projectId, String newName) implements IInput {
}
