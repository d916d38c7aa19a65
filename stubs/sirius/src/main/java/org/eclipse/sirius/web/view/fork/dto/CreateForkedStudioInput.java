// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.view.fork.dto;

import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

/**
 * Asks to create a studio project forked from a representation.
 */
public record CreateForkedStudioInput(UUID id) implements IInput {
}
