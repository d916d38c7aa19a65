/*
 * Reports a successful external attachment deletion; the compact constructor rejects a null
 * payload id.
 */
package fr.brarivan.perseus.server.services.api.attachments;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

public record DeleteExtAttachmentsSuccessPayload(
    UUID id
) implements IPayload {

    public DeleteExtAttachmentsSuccessPayload {
        Objects.requireNonNull(id);
    }
}
