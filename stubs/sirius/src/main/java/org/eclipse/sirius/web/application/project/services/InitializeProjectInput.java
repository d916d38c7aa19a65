// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.application.project.services;

import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;
import org.eclipse.sirius.components.events.ICause;

/**
 * Creates a project on behalf of another input (an upload, a duplication...), which stays its cause.
 */
public record InitializeProjectInput(UUID id, ICause causedBy) implements IInput {
}
