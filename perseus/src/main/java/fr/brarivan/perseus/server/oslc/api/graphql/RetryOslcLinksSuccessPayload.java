/*
 * Payload reporting a retry outcome as an optional message; only id is required.
 */
package fr.brarivan.perseus.server.oslc.api.graphql;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

public record RetryOslcLinksSuccessPayload(UUID id, String message) implements IPayload {

    public RetryOslcLinksSuccessPayload {
        Objects.requireNonNull(id);
    }
}
