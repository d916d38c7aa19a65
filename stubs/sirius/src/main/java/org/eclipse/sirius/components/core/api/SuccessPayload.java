// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.core.api;

import java.util.UUID;

/**
 * The payload of an input that succeeded and returns no data.
 */
public record SuccessPayload(UUID id) implements IPayload {
}
