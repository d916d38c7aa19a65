// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.core.api;

import java.util.UUID;

/**
 * The payload of an input that failed, with the reason.
 */
public record ErrorPayload(UUID id, String message) implements IPayload {
}
